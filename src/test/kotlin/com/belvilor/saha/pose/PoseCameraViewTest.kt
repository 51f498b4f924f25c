/*
 * Runs the HareketPoseCamera view through Js, with the CameraScene test hook supplying the
 * landmark points that every analyzed frame sees. Tests then await topPoseUpdate events covering
 * camera phases, push-up and sit-up counting, plank holds, field-test tracking cropped to the
 * view, unsupported exercises, the spoken or beeped countdown and the heel-rise metronome. open
 * must run before set or update, since both use the lateinit js and view. clearScene empties the
 * static scene after each test.
 */
package com.belvilor.saha.pose

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.media.ToneGenerator
import androidx.camera.core.CameraScene
import com.belvilor.saha.Js
import com.facebook.react.bridge.WritableMap
import com.google.mlkit.vision.pose.PoseLandmark
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class PoseCameraViewTest {
  private lateinit var js: Js
  private lateinit var view: PoseCameraView

  private fun open(props: Map<String, Any?>, start: Js = Js()) {
    js = start
    view = js.view("HareketPoseCamera", props)
  }

  private fun set(props: Map<String, Any?>) = js.props("HareketPoseCamera", view, props)

  private fun update(match: (WritableMap) -> Boolean) = js.await("topPoseUpdate", match = match)

  /** A body side-on, left side to the camera, in the upright frame's pixels. */
  private fun show(vararg points: Pair<Int, Pair<Number, Number>>, likelihood: Float = 0.9f) {
    // The scene is global, so every frame analyzed from now on sees these points. Clearing events
    // keeps later awaits from matching updates sent before the change.
    CameraScene.points = points.map { (type, at) -> CameraScene.Point(type, at.first.toFloat(), at.second.toFloat(), likelihood) }
    js.clearEvents()
  }

  /**
   * Shoulder, hip, knee and ankle all sit at y 300, a straight body line; a hipY of 380 makes the
   * body sag.
   */
  private fun pushUp(elbow: Pair<Int, Int>, wrist: Pair<Int, Int>, hipY: Int = 300) = show(
    PoseLandmark.LEFT_SHOULDER to (150 to 300), PoseLandmark.LEFT_ELBOW to elbow, PoseLandmark.LEFT_WRIST to wrist,
    PoseLandmark.LEFT_HIP to (270 to hipY), PoseLandmark.LEFT_KNEE to (335 to 300), PoseLandmark.LEFT_ANKLE to (400 to 300),
  )

  /**
   * Shoulder, elbow and wrist are all at x 150, so the arm is straight at 180°.
   */
  private fun straightArms() = pushUp(150 to 360, 150 to 420)

  /**
   * The elbow at (200, 350) sits between the shoulder at (150, 300) and the wrist at (150, 400) at
   * a right angle: vectors (−50, −50) and (−50, 50) give 90°.
   */
  private fun bentArms() = pushUp(200 to 350, 150 to 400)

  @After
  fun clearScene() {
    CameraScene.points = emptyList()
  }

  @Test
  fun bindsAndStreamsOnceTheActivityStarts() {
    // The activity is created and visible but not started, so the view first reports waiting. The
    // camera-bound and camera-streaming phases follow only after start().resume().
    val controller = Robolectric.buildActivity(com.belvilor.saha.MainActivity::class.java).create().visible()
    open(mapOf("exercise" to "push-up-camera", "active" to true, "sessionKey" to 1), Js(controller))
    update { it.getString("phase") == "waiting" }
    controller.start().resume()
    update { it.getString("phase") == "camera-bound" }
    update { it.getString("phase") == "camera-streaming" }
  }

  @Test
  fun countsPushUpsAndTracksTheChosenSide() {
    open(mapOf("exercise" to "push-up-camera", "active" to true, "sessionKey" to 1))
    update { it.getString("phase") == "camera-streaming" }
    show()
    // An empty scene must still give an update with detected false that carries a
    // captureTimestampMs.
    update { !it.getBoolean("detected") && it.hasKey("captureTimestampMs") }
    pushUp(150 to 360, 150 to 420, hipY = 380)
    // The sagging hip brings the trunk feedback string, with holdValid false.
    val sagging = update { it.getString("feedback") == "Gövdeni düz tut" }
    assertFalse(sagging.getBoolean("holdValid"))
    straightArms()
    update { it.getString("phase") == "up" }
    bentArms()
    update { it.getString("phase") == "down" }
    straightArms()
    // Straight, bent, then straight again moves the phase up, down and back up, and the return to
    // up counts one repetition.
    val counted = update { it.getInt("repetitions") == 1 }
    assertEquals("up", counted.getString("phase"))
    val shoulder = counted.getMap("tracking").getMap("points").getMap("shoulder")
    assertEquals(150.0, shoulder.getDouble("x"), 0.01)
    // With the back camera, points keep their upright-frame x (shoulder at 150) in a tracking
    // frame 480 wide.
    assertEquals(480.0, counted.getMap("tracking").getDouble("width"), 0.01)

    set(mapOf("facing" to "front"))
    straightArms()
    val mirrored = update { it.hasKey("tracking") }
    // With the front camera, x is mirrored across the 480-wide frame: 480 − 150 = 330.
    assertEquals(330.0, mirrored.getMap("tracking").getMap("bodyPoints").getMap("leftShoulder").getDouble("x"), 0.01)
  }

  @Test
  fun countsSitUps() {
    open(mapOf("exercise" to "sit-up-camera", "active" to true, "sessionKey" to 2))
    val lying = arrayOf(PoseLandmark.LEFT_SHOULDER to (100 to 400), PoseLandmark.LEFT_HIP to (250 to 400), PoseLandmark.LEFT_KNEE to (350 to 330))
    show(*lying)
    // Lying, with the shoulder level with the hip, reads as down; lifting the shoulder to (220,
    // 250) above the hip counts one rep and ends in up.
    update { it.getString("phase") == "down" }
    show(PoseLandmark.LEFT_SHOULDER to (220 to 250), PoseLandmark.LEFT_HIP to (250 to 400), PoseLandmark.LEFT_KNEE to (350 to 330))
    val up = update { it.getInt("repetitions") == 1 }
    assertEquals("up", up.getString("phase"))
  }

  @Test
  fun holdsAPlankAfterThreeStableFrames() {
    open(mapOf("exercise" to "plank-camera", "active" to true, "sessionKey" to 3))
    val plank = arrayOf(PoseLandmark.LEFT_SHOULDER to (150 to 300), PoseLandmark.LEFT_ELBOW to (150 to 360), PoseLandmark.LEFT_ANKLE to (400 to 310))
    show(*plank, PoseLandmark.LEFT_HIP to (270 to 420))
    // A hip at y 420, well below the shoulder–ankle line, brings the hip-alignment feedback. At y
    // 305 it is close to the line and the view reaches holding.
    update { it.getString("feedback") == "Kalçanı omuz ve topuk hizasına getir" }
    show(*plank, PoseLandmark.LEFT_HIP to (270 to 305))
    val holding = update { it.getString("phase") == "holding" }
    assertTrue(holding.getBoolean("holdValid"))
  }

  @Test
  fun tracksFieldTestsInTheViewPortAndRebindsOnResize() {
    open(mapOf("exercise" to "standing-long-jump-camera", "active" to true, "sessionKey" to 4))
    update { it.getString("phase") == "camera-bound" }
    show(
      PoseLandmark.LEFT_HIP to (200 to 300), PoseLandmark.RIGHT_HIP to (230 to 300),
      PoseLandmark.LEFT_KNEE to (200 to 400), PoseLandmark.RIGHT_KNEE to (230 to 400),
      PoseLandmark.LEFT_ANKLE to (200 to 500), PoseLandmark.RIGHT_ANKLE to (230 to 500),
    )
    val tracking = update { it.getString("phase") == "tracking" }.getMap("tracking")
    // The view's aspect ratio cut out of the upright 480x640 frame, centred.
    val width = Math.round(640.0 * view.width / view.height).toDouble()
    assertEquals(width, tracking.getDouble("width"), 0.01)
    assertEquals(640.0, tracking.getDouble("height"), 0.01)
    assertTrue(tracking.getBoolean("calibrationReady"))
    val left = ((480 - width) / 2).toInt().toDouble()
    assertEquals(200 - left, tracking.getMap("bodyPoints").getMap("leftHip").getDouble("x"), 0.01)
    // The key joins with colons the facing, the rotation, the crop's left, top, width and height,
    // and then the view's width and height.
    assertEquals("back:90:$left:0.0:$width:640.0:${view.width}:${view.height}", tracking.getString("geometryKey"))

    // Shrinking the view by 100 px changes that geometry; the test expects an error phase and then
    // a new camera-bound.
    view.layout(0, 0, view.width, view.height - 100)
    update { it.getString("phase") == "error" }
    update { it.getString("phase") == "camera-bound" }
  }

  @Test
  fun reportsOtherExercisesAsUnsupported() {
    open(mapOf("exercise" to "sprint-20", "active" to true, "sessionKey" to 5))
    show(PoseLandmark.LEFT_HIP to (200 to 300))
    // Even with a landmark in view, this exercise reports unsupported.
    update { it.getString("phase") == "unsupported" }
  }

  @Test
  fun voicesTheCountdownWithAnInstalledVoiceElseBeeps() {
    // Installs a tr-TR voice in the shadow engine, so only that language has a voice to speak
    // with.
    ShadowTextToSpeech.addVoice(Voice("tr", Locale.forLanguageTag("tr-TR"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
    open(mapOf("active" to true, "countdownLanguage" to "tr-TR", "readyCountdown" to 0))
    // The engine reports that it is ready, as a device's does.
    val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // The shadow engine does not call onInit by itself. The test reports success, then idles so
    // the view can act on it before the countdown changes.
    speech.onInitListener.onInit(TextToSpeech.SUCCESS)
    js.idle(10)
    set(mapOf("readyCountdown" to 3))
    assertEquals("3", speech.lastSpokenText)
    assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())

    set(mapOf("countdownLanguage" to "en-US", "readyCountdown" to 2))
    // en-US has no installed voice here, so the countdown of 2 plays one prop beep instead of
    // speaking.
    assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().single().type())

    set(mapOf("active" to false, "readyCountdown" to 1))
    // With active false, setting the countdown to 1 plays no further tone.
    assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
  }

  @Test
  fun pacesHeelRisesOnceASecond() {
    open(mapOf("exercise" to "single-leg-heel-rise", "active" to true, "metronomeEnabled" to true))
    // 2.1 s of looper time at one tick a second gives three tones in the pattern 9, 1, 9.
    js.idle(2_100)
    assertEquals(
      listOf(ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_9),
      ShadowToneGenerator.getPlayedTones().map { it.type() },
    )
    js.controller.pause()
    js.idle(2_000)
    // Once the activity is paused, two more seconds add no tones.
    assertEquals(3, ShadowToneGenerator.getPlayedTones().size)
  }

  @Test
  fun carriesDiagnosticsInEachEventWhenEnabled() {
    open(mapOf("exercise" to "push-up-camera", "active" to true, "sessionKey" to 6, "diagnosticsEnabled" to true))
    straightArms()
    val diagnostics = update { it.hasKey("diagnostics") }.getMap("diagnostics")
    assertEquals("left", diagnostics.getString("side"))
    // With straight arms, shoulder, hip and ankle lie on y 300, so the body angle is 180° and the
    // tracked side is left.
    assertEquals(180.0, diagnostics.getDouble("bodyAngle"), 0.01)
  }
}
