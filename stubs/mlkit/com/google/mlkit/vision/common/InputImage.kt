// Stand-in for ML Kit's InputImage: a camera frame with its rotation, or an image file's bytes,
// which must decode as an image.
package com.google.mlkit.vision.common

import android.content.Context
import android.media.Image
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.IOException
import javax.imageio.ImageIO

class InputImage private constructor(
  val mediaImage: Image?,
  val bytes: ByteArray?,
  val width: Int,
  val height: Int,
  val rotationDegrees: Int,
) {
  companion object {
    @JvmStatic
    fun fromMediaImage(image: Image, rotationDegrees: Int) =
      InputImage(image, null, image.width, image.height, rotationDegrees)

    @JvmStatic
    @Throws(IOException::class)
    fun fromFilePath(context: Context, uri: Uri): InputImage {
      val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IOException("Cannot open $uri")
      val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: throw IOException("Not an image: $uri")
      return InputImage(null, bytes, image.width, image.height, 0)
    }
  }
}
