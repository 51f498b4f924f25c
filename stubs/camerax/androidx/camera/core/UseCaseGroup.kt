// Stand-in for CameraX's UseCaseGroup.
package androidx.camera.core

class UseCaseGroup private constructor(val viewPort: ViewPort?, val useCases: List<UseCase>) {
  class Builder {
    private var viewPort: ViewPort? = null
    private val useCases = mutableListOf<UseCase>()

    fun setViewPort(viewPort: ViewPort) = apply { this.viewPort = viewPort }

    fun addUseCase(useCase: UseCase) = apply { useCases.add(useCase) }

    /**
     * This builder accepts a group with no use cases, while CameraX's builder throws.
     */
    fun build() = UseCaseGroup(viewPort, useCases.toList())
  }
}
