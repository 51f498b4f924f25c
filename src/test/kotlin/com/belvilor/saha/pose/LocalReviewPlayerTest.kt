/*
 * Drives the HareketLocalReviewPlayer view through Js, using a clip adopted by the
 * HareketLocalReview module. It checks the paused still frame and its letterbox geometry, the
 * failure event for an unknown id, and playback: muting, no looping, rate clamping, progress ticks
 * and completion. Child 0 of the player is expected to be the VideoView and child 1 the ImageView
 * that shows the still.
 */
package com.belvilor.saha.pose

import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.widget.ImageView
import android.widget.VideoView
import com.belvilor.saha.Js
import com.belvilor.saha.JsPromise
import com.belvilor.saha.resource
import com.facebook.react.bridge.WritableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LocalReviewPlayerTest {
  private val js = Js()

  /**
   * Copies the test clip into the cache's Camera folder, where adoptClip takes captures from, and
   * returns the id the promise resolves with.
   */
  private fun storedClip(): String {
    val captured = resource("/clips/landscape-320x240.mp4", File(js.context.cacheDir, "Camera/take.mp4"))
    val module = js.module<LocalReviewModule>("HareketLocalReview")
    val promise = JsPromise().also { module.adoptClip(Uri.fromFile(captured).toString(), it) }.await(js)
    return (promise.value as WritableMap).getString("id")
  }

  private fun progress(match: (WritableMap) -> Boolean) = js.await("topReviewProgress", match = match)

  @Test
  fun showsTheStillFrameAtThePausedPosition() {
    val player = js.view<LocalReviewPlayer>("HareketLocalReviewPlayer", mapOf("clipId" to storedClip(), "positionMs" to 500.0, "playing" to false))
    val ready = progress { it.getBoolean("ready") }
    assertEquals(500.0, ready.getDouble("positionMs"), 0.01)
    val frame = ((player.getChildAt(1) as ImageView).drawable as BitmapDrawable).bitmap
    assertEquals(320 to 240, frame.width to frame.height)
    // Content geometry comes as fractions of the view. The 320x240 frame fitted to the full width
    // is 240·w/320 pixels tall, and contentY centres it. For example, a 480x480 view gives height
    // 360/480 = 0.75 and contentY 0.125.
    val height = 240.0 * player.width / 320 / player.height
    assertEquals(1.0, ready.getDouble("contentWidth"), 0.001)
    assertEquals(height, ready.getDouble("contentHeight"), 0.001)
    assertEquals((1 - height) / 2, ready.getDouble("contentY"), 0.001)

    // An id of 36 'f' characters has the length of a real id but names no stored clip, so a failed
    // event must carry that clipId.
    js.view<LocalReviewPlayer>("HareketLocalReviewPlayer", mapOf("clipId" to "f".repeat(36)))
    progress { it.getBoolean("failed") && it.getString("clipId") == "f".repeat(36) }
  }

  @Test
  fun playsMutedAtAClampedRateAndReportsProgress() {
    val id = storedClip()
    val player = js.view<LocalReviewPlayer>("HareketLocalReviewPlayer", mapOf("clipId" to id, "playing" to false))
    val video = player.getChildAt(0) as VideoView
    // The renderer's part: the video is prepared.
    val path = shadowOf(video).videoPath
    assertEquals("$id.mp4", File(path).name)
    // Registers the path with the shadow player so the prepare() below succeeds.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(967, 0))
    val media = MediaPlayer().apply { setDataSource(path); prepare() }
    // The shadow VideoView does not prepare anything itself, so the test calls the view's own
    // prepared listener with a prepared MediaPlayer, as the renderer would.
    shadowOf(video).onPreparedListener.onPrepared(media)
    assertEquals(0f, shadowOf(media).leftVolume)
    assertFalse(media.isLooping)

    js.props("HareketLocalReviewPlayer", player, mapOf("playing" to true, "rate" to 2.0))
    assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
    assertEquals(1f, media.playbackParams.speed)
    js.clearEvents()
    js.idle(500)
    val playing = js.events("topReviewProgress")
    // Half a second of looper time must bring between four and six progress events, about one
    // every 100 ms, all reporting playing.
    assertTrue(playing.size in 4..6 && playing.all { it.getBoolean("playing") })
    js.props("HareketLocalReviewPlayer", player, mapOf("rate" to 0.1))
    // A rate of 0.1 comes out as speed 0.25.
    assertEquals(0.25f, media.playbackParams.speed)

    shadowOf(video).onCompletionListener.onCompletion(media)
    // Completion sends a last event with playing false.
    assertFalse(js.events("topReviewProgress").last().getBoolean("playing"))
    js.props("HareketLocalReviewPlayer", player, mapOf("playing" to false, "positionMs" to 900.0))
    assertEquals(ShadowVideoView.PAUSE, shadowOf(video).currentVideoState)
    // Pausing and seeking to 900 ms must end in a ready event at exactly that position.
    progress { it.getBoolean("ready") && it.getDouble("positionMs") == 900.0 }
  }
}
