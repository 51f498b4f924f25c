// Stand-in for CameraX's ImageAnalysis: the camera hands its frames to the analyzer, on the
// analyzer's executor, one at a time.
package androidx.camera.core

import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor

class ImageAnalysis private constructor(val targetResolution: Size, var targetRotation: Int) : UseCase() {
  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  internal var executor: Executor? = null
    private set
  internal var analyzer: Analyzer? = null
    private set

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
  }

  class Builder {
    private var resolution = Size(640, 480)
    private var rotation = Surface.ROTATION_0

    fun setTargetResolution(size: Size) = apply { resolution = size }

    fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }

    fun setBackpressureStrategy(strategy: Int) = this

    fun build() = ImageAnalysis(resolution, rotation)
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
  }
}
