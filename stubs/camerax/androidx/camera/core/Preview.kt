// Stand-in for CameraX's Preview: its surface provider is told when the camera streams.
package androidx.camera.core

class Preview private constructor() : UseCase() {
  fun interface SurfaceProvider {
    fun onStreamChanged(streaming: Boolean)
  }

  internal var provider: SurfaceProvider? = null
    private set

  fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
    provider = surfaceProvider
  }

  class Builder {
    fun build() = Preview()
  }
}
