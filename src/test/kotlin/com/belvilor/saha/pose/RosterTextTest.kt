/*
 * Robolectric tests of the module registered as HareketRosterText, reached through recognize,
 * which hands the module a URI string and a fresh JsPromise and waits on the Js helper for the
 * outcome. A roster image in the cache directory must come back as its three lines, each with text
 * and a box in image pixels, and then be deleted; six other URIs must each be refused with the
 * code INVALID_IMAGE, and the refused files outside the cache must stay in place.
 */
package com.belvilor.saha.pose

import android.net.Uri
import com.belvilor.saha.Js
import com.belvilor.saha.JsPromise
import com.belvilor.saha.resource
import com.belvilor.saha.waitUntil
import com.facebook.react.bridge.WritableArray
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RosterTextTest {
  private val js = Js()
  private val module = js.module<RosterTextModule>("HareketRosterText")

  private fun recognize(uri: String) = JsPromise().also { module.recognize(uri, it) }.await(js)

  private fun roster(into: File) = resource("/roster.png", into)

  @Test
  fun readsTheLinesOfACachedImage() {
    val image = roster(File(js.context.cacheDir, "roster.png"))
    val lines = recognize(Uri.fromFile(image).toString()).value as WritableArray
    assertEquals(listOf("Ahmet Yilmaz", "Elif Demir", "Mert Kaya"), (0 until lines.size()).map { lines.getMap(it).getString("text") })
    val first = lines.getMap(0)
    assertEquals(41.0, first.getDouble("left"), 4.0)
    assertEquals(40.0, first.getDouble("top"), 4.0)
    assertTrue(first.getDouble("width") in 280.0..320.0 && first.getDouble("height") in 28.0..44.0)
    // The second line's top lies below the first line's bottom, so the two boxes do not overlap.
    assertTrue(lines.getMap(1).getDouble("top") > first.getDouble("top") + first.getDouble("height"))
    // The image is deleted by the complete listener, which the main looper may run after the promise.
    waitUntil(js) { !image.exists() }
    assertFalse(image.exists())
  }

  @Test
  fun refusesAnythingButAReadableCachedImage() {
    val outside = roster(File(js.context.filesDir, "roster.png"))
    // Its directory name starts with the cache directory's name, so the test checks that sharing
    // that prefix does not count as being inside the cache.
    val sibling = roster(File(js.context.cacheDir.parentFile, "${js.context.cacheDir.name}-other/roster.png"))
    val notImage = File(js.context.cacheDir, "notes.png").apply { writeText("not an image") }
    // setLength makes the file 26,214,401 bytes, one past 25 MiB, without writing any content.
    val large = File(js.context.cacheDir, "large.png").apply { RandomAccessFile(this, "rw").use { it.setLength(25L * 1024 * 1024 + 1) } }
    for (uri in listOf(Uri.fromFile(outside), Uri.fromFile(sibling), Uri.parse("content://media/roster.png"), Uri.fromFile(File(js.context.cacheDir, "missing.png")), Uri.fromFile(large), Uri.fromFile(notImage))) {
      assertEquals(uri.toString(), "INVALID_IMAGE", recognize(uri.toString()).code)
    }
    assertTrue(outside.exists() && sibling.exists())
    // The non-image inside the cache is deleted even though it is refused.
    assertFalse(notImage.exists())
  }
}
