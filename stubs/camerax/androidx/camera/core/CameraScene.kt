// Stand-in for the camera device: what a run puts in front of the camera. Each frame the camera
// delivers shows the points standing there when it was taken, in the pixels of the upright frame.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image

object CameraScene {
  class Point(val type: Int, val x: Float, val y: Float, val inFrameLikelihood: Float)

  @Volatile var points: List<Point> = emptyList()

  /** A frame of the camera: its buffer's size and time, and what it shows. */
  class Frame(
    private val width: Int,
    private val height: Int,
    private val timestamp: Long,
    val points: List<Point>,
  ) : Image() {
    override fun getFormat() = ImageFormat.YUV_420_888

    override fun getWidth() = width

    override fun getHeight() = height

    override fun getTimestamp() = timestamp

    override fun getTransform() = 0

    override fun getScalingMode() = 0

    override fun getPlanes(): Array<Plane> = emptyArray()

    override fun close() = Unit
  }
}
