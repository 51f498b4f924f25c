/*
 * Exposes to React Native a method that runs on-device Latin text recognition on a cached image
 * file and resolves with the recognized lines and their bounding boxes. The URI is checked against
 * the app's cache directory and a size cap before anything is read. Once those checks pass, the
 * file is deleted whether recognition succeeds or fails.
 */
package com.belvilor.saha.pose

import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException

class RosterTextModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
  override fun getName(): String = "HareketRosterText"

  @ReactMethod
  @Throws(IOException::class)
  fun recognize(uri: String, promise: Promise) {
    val parsed = Uri.parse(uri)
    val cacheRoot = reactApplicationContext.cacheDir.canonicalPath
    val file = parsed.path?.let(::File)
    // The canonical path resolves symlinks and dot segments and must fall under the cache
    // directory, so files elsewhere are never read or deleted. The trailing separator keeps
    // sibling folders of the cache from matching.
    if (parsed.scheme != "file" ||
        file == null ||
        !file.canonicalPath.startsWith(cacheRoot + File.separator) ||
        !file.isFile ||
        file.length() > MAX_BYTES) {
      // Rejected inputs are left on disk; only files that pass the checks are deleted.
      promise.reject("INVALID_IMAGE", "Only a cached local image can be read")
      return
    }
    val image =
        try {
          InputImage.fromFilePath(reactApplicationContext, parsed)
        } catch (error: Exception) {
          // A file that passed the checks but cannot be decoded is deleted here, because the
          // complete listener is never reached on this path.
          file.delete()
          promise.reject("INVALID_IMAGE", error)
          return
        }
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    recognizer
        .process(image)
        .addOnSuccessListener { result ->
          val lines = Arguments.createArray()
          // Blocks are flattened, so the result is a single array of lines in the order the
          // recognizer returns them.
          for (block in result.textBlocks) {
            for (line in block.lines) {
              // Lines without a bounding box are dropped rather than sent without a position.
              val box = line.boundingBox ?: continue
              lines.pushMap(
                  Arguments.createMap().apply {
                    putString("text", line.text)
                    putDouble("left", box.left.toDouble())
                    putDouble("top", box.top.toDouble())
                    putDouble("width", box.width().toDouble())
                    putDouble("height", box.height().toDouble())
                  })
            }
          }
          promise.resolve(lines)
        }
        .addOnFailureListener { error -> promise.reject("OCR_FAILED", error) }
        .addOnCompleteListener {
          // Runs after either success or failure, so the recognizer is closed and the file removed
          // on both paths.
          recognizer.close()
          file.delete()
        }
  }

  private companion object {
    /**
     * 25 MiB, which is 26,214,400 bytes; larger files are rejected before decoding.
     */
    const val MAX_BYTES = 25L * 1024L * 1024L
  }
}
