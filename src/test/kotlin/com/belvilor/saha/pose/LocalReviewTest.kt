/*
 * Exercises LocalReviewModule's promise methods through Js and JsPromise. These cover adopting a
 * capture from the cache's Camera folder into the store, importing through the system document
 * picker, discarding captures, inspecting, listing and deleting stored clips, and purging by age,
 * count and size. Stored clips live in LocalReviewStore.directory as <id>.mp4 under a 36-character
 * id. Results are read from the promise's value map and failures from its code.
 */
package com.belvilor.saha.pose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.belvilor.saha.Js
import com.belvilor.saha.JsPromise
import com.belvilor.saha.resource
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalReviewTest {
  private val js = Js()
  private val module = js.module<LocalReviewModule>("HareketLocalReview")
  private val cache = js.context.cacheDir

  private fun clip(name: String, into: File) = resource("/clips/$name", into)

  /**
   * The nanoTime file name keeps several captures in one test from overwriting each other.
   */
  private fun capture(name: String = "landscape-320x240.mp4") = clip(name, File(cache, "Camera/${System.nanoTime()}.mp4"))

  private fun call(action: (JsPromise) -> Unit) = JsPromise().also(action).await(js)

  private fun adopt(name: String = "landscape-320x240.mp4") =
    call { module.adoptClip(Uri.fromFile(capture(name)).toString(), it) }.value as WritableMap

  @Test
  fun adoptsACapturedClip() {
    val captured = capture()
    val clip = call { module.adoptClip(Uri.fromFile(captured).toString(), it) }.value as WritableMap
    assertTrue(clip.getString("id").matches(Regex("[a-f0-9-]{36}")))
    // The 320x240 clip yields 30 frame times. Its expected duration, 29_000 / 30 ≈ 966.7 ms,
    // equals 29 intervals of 1/30 s.
    assertEquals(30, clip.getArray("frameTimesMs").size())
    assertEquals(29_000.0 / 30, clip.getDouble("durationMs"), 0.5)
    assertEquals(30.0, clip.getDouble("effectiveFps"), 0.5)
    assertEquals(30.0, clip.getDouble("nominalFps"), 0.01)
    assertEquals(320, clip.getInt("displayWidth"))
    assertEquals(240, clip.getInt("displayHeight"))
    assertTrue(clip.getDouble("expiresAt") > System.currentTimeMillis())
    // Adoption moves the capture, so the source file no longer exists afterwards.
    assertFalse(captured.exists())

    val rotated = adopt("rotated-176x144.mp4")
    // The rotated clip reports its display size swapped: 144 wide and 176 tall.
    assertEquals(144, rotated.getInt("displayWidth"))
    assertEquals(176, rotated.getInt("displayHeight"))
    assertEquals(15.0, rotated.getDouble("nominalFps"), 0.01)

    val outside = clip("landscape-320x240.mp4", File(js.context.filesDir, "outside.mp4"))
    // A file outside the cache's Camera folder is refused with VIDEO_SAVE_FAILED and left where it
    // was.
    assertEquals("VIDEO_SAVE_FAILED", call { module.adoptClip(Uri.fromFile(outside).toString(), it) }.code)
    assertTrue(outside.exists())
  }

  @Test
  fun importsAClipThroughTheDocumentPicker() {
    val first = JsPromise().also { module.importClip(it) }
    // nextStartedActivityForResult takes the picker launch off the shadow's queue, so each later
    // import needs a new launch to answer.
    val picker = shadowOf(js.activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
    assertEquals("video/*", picker.intent.type)
    // While the first import is still pending, a second one is rejected with BUSY at once.
    assertEquals("BUSY", call { module.importClip(it) }.code)

    val picked = Uri.parse("content://media/picked/7")
    // Registering the resource stream lets the module read the picked content URI through the
    // shadow resolver.
    shadowOf(js.context.contentResolver).registerInputStream(picked, javaClass.getResourceAsStream("/clips/landscape-320x240.mp4"))
    shadowOf(js.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
    assertEquals(320, (first.await(js).value as WritableMap).getInt("displayWidth"))

    val cancelled = JsPromise().also { module.importClip(it) }
    shadowOf(js.activity).receiveResult(shadowOf(js.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    // A cancelled pick resolves with null instead of rejecting, so code stays null.
    assertNull(cancelled.await(js).value)
    assertTrue(cancelled.code == null)

    // Once the activity is destroyed, importClip rejects with NO_ACTIVITY.
    js.controller.pause().stop().destroy()
    assertEquals("NO_ACTIVITY", call { module.importClip(it) }.code)
  }

  @Test
  fun discardsOnlyCachedCaptures() {
    val captured = capture()
    assertEquals(true, call { module.discardCapturedClip(Uri.fromFile(captured).toString(), it) }.value)
    assertFalse(captured.exists())
    val outside = File(js.context.filesDir, "kept.mp4").apply { writeText("x") }
    assertEquals(false, call { module.discardCapturedClip(Uri.fromFile(outside).toString(), it) }.value)
    // A path that starts with the cache path but climbs out of it with .. is refused with false.
    assertEquals(false, call { module.discardCapturedClip("file://${cache.path}/../shared_prefs/a.mp4", it) }.value)
    assertTrue(outside.exists())
  }

  @Test
  fun inspectsListsAndDeletesStoredClips() {
    val older = adopt()
    val newer = adopt("rotated-176x144.mp4")
    val id = newer.getString("id")
    val stored = File(LocalReviewStore.directory(js.context), "$id.mp4")
    // Moving the newer clip's modification time a second ahead makes the newest-first order of the
    // listing certain.
    stored.setLastModified(System.currentTimeMillis() + 1_000)
    assertEquals(newer.getArray("frameTimesMs").size(), (call { module.inspectClip(id, it) }.value as WritableMap).getArray("frameTimesMs").size())
    assertEquals("VIDEO_EXPIRED", call { module.inspectClip("0".repeat(36), it) }.code)
    // Both an unknown id and one made of path segments come back as VIDEO_EXPIRED.
    assertEquals("VIDEO_EXPIRED", call { module.inspectClip("../../shared_prefs/secret", it) }.code)

    val listed = call { module.listClips(it) }.value as WritableArray
    // listClips returns the clips newest first by modification time.
    assertEquals(listOf(id, older.getString("id")), (0 until listed.size()).map { listed.getMap(it).getString("id") })

    File(LocalReviewStore.directory(js.context), "${older.getString("id")}.mp4").writeText("not a video")
    // Overwriting a stored clip with text makes it unreadable; listing then leaves it out and
    // deletes the file.
    assertEquals(1, (call { module.listClips(it) }.value as WritableArray).size())
    assertFalse(File(LocalReviewStore.directory(js.context), "${older.getString("id")}.mp4").exists())

    assertEquals(true, call { module.deleteClip(id, it) }.value)
    assertFalse(stored.exists())

    adopt().getString("id").let { expired ->
      File(LocalReviewStore.directory(js.context), "$expired.mp4").setLastModified(System.currentTimeMillis() - LocalReviewStore.TTL_MS)
      assertEquals("VIDEO_EXPIRED", call { module.inspectClip(expired, it) }.code)
    }
  }

  @Test
  fun purgeKeepsTheFiveNewestClipsWithinTheBudget() {
    val directory = LocalReviewStore.directory(js.context)
    val now = System.currentTimeMillis()
    fun clip(name: String, megabytes: Long, ageMs: Long) = File(directory, name).apply {
      // setLength gives each file the wanted size without writing its contents, so the size budget
      // can be tested quickly.
      RandomAccessFile(this, "rw").use { it.setLength(megabytes * 1024 * 1024) }
      setLastModified(now - ageMs)
    }
    // A clip dropped for the budget takes none of the five places, so three older 1 MB clips stay.
    val sized = listOf(clip("a.mp4", 100, 1_000), clip("b.mp4", 60, 2_000), clip("c.mp4", 40, 3_000)) +
      (4..6).map { clip("o$it.mp4", 1, it * 1_000L) }
    val expired = clip("old.mp4", 1, LocalReviewStore.TTL_MS)
    val partial = clip("new.part", 1, 0)
    val oldCapture = File(cache, "Camera/old.MOV").apply { parentFile!!.mkdirs(); writeText("x"); setLastModified(now - LocalReviewStore.TTL_MS) }
    val freshCapture = File(cache, "Camera/fresh.mp4").apply { writeText("x") }

    assertEquals(true, call { module.purgeClips(it) }.value)
    // Newest first, keeping a (100 MB) and b (60 MB) would make 160 MB, so b goes. Keeping c
    // brings the total to 140 MB, and the three 1 MB clips fill the rest of the five places.
    assertEquals(listOf(true, false, true, true, true, true), sized.map { it.exists() })
    // Expired clips, .part files and old captures in Camera are removed; the old .MOV capture
    // shows the age rule is not limited to .mp4.
    assertFalse(expired.exists() || partial.exists() || oldCapture.exists())
    assertTrue(freshCapture.exists())

    sized.forEach { it.delete() }
    val small = (1..6).map { clip("s$it.mp4", 1, it * 1_000L) }
    call { module.purgeClips(it) }
    // Six 1 MB clips aged one to six seconds meet only the count limit, so only the oldest, s6, is
    // removed.
    assertEquals(listOf(true, true, true, true, true, false), small.map { it.exists() })
  }
}
