// Stand-in for CameraX's ProcessCameraProvider and the camera device behind it. A bound camera
// opens while its lifecycle is started: its preview reports streaming, and every FRAME_MS its
// analysis use case gets a frame (unless the last one is still open) on the analyzer's executor,
// sized from the target resolution in the sensor's landscape orientation, with the sensor's
// rotation, a timestamp and a crop rectangle: the whole frame, or the ViewPort's share of it for
// a UseCaseGroup. Unbinding, or the lifecycle stopping, closes it.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.camera.core.CameraScene
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ProcessCameraProvider private constructor(private val application: Context) {
  private var camera: Camera? = null

  /**
   * Returns nothing in this stub, where CameraX's bindToLifecycle returns the bound Camera.
   */
  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
    bind(owner, selector, useCases.toList(), null)
  }

  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup) {
    bind(owner, selector, group.useCases, group.viewPort)
  }

  fun unbindAll() {
    camera?.close()
    camera = null
  }

  private fun bind(owner: LifecycleOwner, selector: CameraSelector, useCases: List<UseCase>, viewPort: ViewPort?) {
    check(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Lifecycle destroyed" }
    // Binding first drops every use case bound before, whatever its owner, while CameraX adds the
    // new use cases to those already bound.
    unbindAll()
    camera = Camera(owner, selector, useCases, viewPort).also { owner.lifecycle.addObserver(it) }
  }

  private inner class Camera(
    private val owner: LifecycleOwner,
    private val selector: CameraSelector,
    private val useCases: List<UseCase>,
    private val viewPort: ViewPort?,
  ) : LifecycleEventObserver, Runnable {
    private val handler = Handler(Looper.getMainLooper())
    private var open = false
    @Volatile private var frameOpen = false

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
      if (event == Lifecycle.Event.ON_DESTROY) {
        if (camera === this) unbindAll()
        return
      }
      setOpen(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }

    fun close() {
      owner.lifecycle.removeObserver(this)
      setOpen(false)
    }

    private fun setOpen(value: Boolean) {
      if (open == value) return
      open = value
      useCases.filterIsInstance<Preview>().forEach { it.provider?.onStreamChanged(value) }
      handler.removeCallbacks(this)
      if (value) handler.post(this)
    }

    override fun run() {
      if (!open) return
      handler.postDelayed(this, FRAME_MS)
      val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return
      val executor = analysis.executor ?: return
      val analyzer = analysis.analyzer ?: return
      if (frameOpen) return
      frameOpen = true
      val frame = frame(analysis)
      executor.execute { analyzer.analyze(frame) }
    }

    private fun frame(analysis: ImageAnalysis): ImageProxy {
      val front = selector.lensFacing == CameraSelector.LENS_FACING_FRONT
      val surfaceDegrees = analysis.targetRotation * 90
      // The sensor orientations are fixed here at 90 degrees for the back lens and 270 for the
      // front, while CameraX reads them from the device.
      val rotation = if (front) (FRONT_SENSOR + surfaceDegrees) % 360 else (BACK_SENSOR - surfaceDegrees + 360) % 360
      val size = analysis.targetResolution
      val bufferWidth = max(size.width, size.height)
      val bufferHeight = min(size.width, size.height)
      val image = CameraScene.Frame(bufferWidth, bufferHeight, SystemClock.elapsedRealtimeNanos(), CameraScene.points)
      val crop = viewPort?.let { cropRect(it, bufferWidth, bufferHeight, rotation) }
        ?: Rect(0, 0, bufferWidth, bufferHeight)
      val info = object : ImageInfo {
        override val timestamp = image.timestamp
        override val rotationDegrees = rotation
      }
      return object : ImageProxy {
        override val image = image
        override val imageInfo = info
        override val cropRect = crop

        override fun close() {
          frameOpen = false
        }
      }
    }
  }

  companion object {
    private const val FRAME_MS = 33L
    private const val BACK_SENSOR = 90
    private const val FRONT_SENSOR = 270
    private var instance: ProcessCameraProvider? = null

    @JvmStatic
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
      val application = context.applicationContext
      val provider = instance?.takeIf { it.application === application }
        ?: ProcessCameraProvider(application).also { instance = it }
      // The future here is already complete, while CameraX's may still be pending.
      return Futures.immediateFuture(provider)
    }

    /**
     * The largest centred share of the upright frame with the ViewPort's aspect ratio, turned back
     * into the buffer's coordinates.
     */
    private fun cropRect(viewPort: ViewPort, bufferWidth: Int, bufferHeight: Int, rotation: Int): Rect {
      val turned = rotation == 90 || rotation == 270
      val uprightWidth = if (turned) bufferHeight else bufferWidth
      val uprightHeight = if (turned) bufferWidth else bufferHeight
      val ratio = viewPort.aspectRatio.toDouble()
      var width = uprightWidth
      var height = (uprightWidth / ratio).roundToInt()
      if (height > uprightHeight) {
        height = uprightHeight
        width = (uprightHeight * ratio).roundToInt()
      }
      val left = (uprightWidth - width) / 2
      val top = (uprightHeight - height) / 2
      return when (rotation) {
        90 -> Rect(top, bufferHeight - left - width, top + height, bufferHeight - left)
        180 -> Rect(bufferWidth - left - width, bufferHeight - top - height, bufferWidth - left, bufferHeight - top)
        270 -> Rect(bufferWidth - top - height, left, bufferWidth - top, left + width)
        else -> Rect(left, top, left + width, top + height)
      }
    }
  }
}
