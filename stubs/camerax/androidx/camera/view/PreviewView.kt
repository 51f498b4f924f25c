// Stand-in for CameraX's PreviewView: it shows no picture, but reports its stream's state and
// offers its ViewPort as the real one does.
package androidx.camera.view

import android.content.Context
import android.util.Rational
import android.view.Surface
import android.widget.FrameLayout
import androidx.camera.core.Preview
import androidx.camera.core.ViewPort
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class PreviewView(context: Context) : FrameLayout(context) {
  enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

  enum class ScaleType { FILL_CENTER, FIT_CENTER }

  enum class StreamState { IDLE, STREAMING }

  var implementationMode = ImplementationMode.PERFORMANCE
  var scaleType = ScaleType.FILL_CENTER

  private val streamState = MutableLiveData(StreamState.IDLE)
  val previewStreamState: LiveData<StreamState> = streamState

  val surfaceProvider = Preview.SurfaceProvider { streaming ->
    streamState.value = if (streaming) StreamState.STREAMING else StreamState.IDLE
  }

  /** Null until the view has a size. */
  val viewPort: ViewPort?
    get() = if (width > 0 && height > 0) ViewPort(Rational(width, height), display?.rotation ?: Surface.ROTATION_0) else null
}
