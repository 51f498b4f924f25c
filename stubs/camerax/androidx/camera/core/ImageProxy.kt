// Stand-in for CameraX's ImageProxy and ImageInfo.
package androidx.camera.core

import android.graphics.Rect
import android.media.Image

/**
 * Offers no format, size or planes, unlike CameraX's ImageProxy.
 */
interface ImageProxy : AutoCloseable {
  val image: Image?
  val imageInfo: ImageInfo
  val cropRect: Rect

  override fun close()
}

interface ImageInfo {
  val timestamp: Long
  val rotationDegrees: Int
}
