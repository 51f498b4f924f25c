/*
 * Unit-tests PoseCounter directly with hand-built ML Kit poses and explicit timestamps. It covers
 * sit-up counting with its raised-feet void, three-frame phase acceptance and the minimum gap
 * between push-up counts, the reach estimate that reads a foreshortened arm as bent, and plank
 * hold validation. frames() feeds the same pose count times, 33 ms apart, and returns the last
 * result.
 */
package com.belvilor.saha.pose

import android.graphics.PointF
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoseCounterTest {
  private fun pose(vararg points: Pair<Int, Pair<Number, Number>>) =
    Pose(points.map { (type, at) -> PoseLandmark(type, PointF(at.first.toFloat(), at.second.toFloat()), 0.9f) })

  private fun PoseCounter.frames(pose: Pose, at: Long, count: Int = 3) =
    (0 until count).map { analyze(pose, at + it * 33L) }.last()

  private fun pushUp(elbow: Pair<Int, Int>, wrist: Pair<Int, Int>) = pose(
    11 to (150 to 300), 13 to elbow, 15 to wrist, 23 to (270 to 300), 27 to (400 to 300),
  )

  private val straight = pushUp(150 to 360, 150 to 420)
  private val bent = pushUp(200 to 350, 150 to 400)

  /** An elbow between 100 and 155 degrees reads as moving. */
  private val moving = pushUp(190 to 370, 150 to 420)

  private fun torso(shoulder: Pair<Int, Int>, ankleY: Int = 420) =
    pose(11 to shoulder, 12 to shoulder, 23 to (300 to 400), 24 to (300 to 400), 27 to (450 to ankleY), 28 to (450 to ankleY))

  @Test
  fun fullSitUpCountsLyingToUprightAndVoidsRaisedFeet() {
    val counter = PoseCounter(true).apply { reset("sit-up-camera") }
    val lying = torso(100 to 400)
    val upright = torso(300 to 200)
    counter.frames(lying, 0)
    assertEquals(1, counter.frames(upright, 1_000).repetitions)

    counter.frames(lying, 2_000)
    // Ankles at y 200, above the hips, while rising bring the feet feedback, and the upright that
    // follows does not count, so repetitions stay 1.
    val rising = counter.analyze(torso(200 to 300, ankleY = 200), 2_500)
    assertEquals("Ayaklarını yerde tut", rising.feedback)
    val voided = counter.frames(upright, 3_000)
    assertEquals("up", voided.phase)
    assertEquals(1, voided.repetitions)
  }

  @Test
  fun acceptsAPhaseAfterThreeStableFramesAndCountsAtMostEvery650Ms() {
    val counter = PoseCounter().apply { reset("push-up-camera") }
    counter.frames(straight, 10_000)
    counter.analyze(bent, 10_100)
    counter.analyze(bent, 10_133)
    // The moving frame breaks the run of bent frames, so the bent frame after it still leaves the
    // phase up.
    assertEquals("up", counter.analyze(moving, 10_166).phase)
    assertEquals("up", counter.analyze(bent, 10_200).phase)
    // Bent frames at 10_200, 10_300 and 10_333 make three in a row, and down is accepted.
    assertEquals("down", counter.frames(bent, 10_300, 2).phase)
    assertEquals(1, counter.frames(straight, 10_400).repetitions)
    counter.frames(bent, 10_500)
    // This cycle reaches up again about 200 ms after the first count at 10_466, under 650 ms, so
    // it is not counted. The cycle ending near 11_366 is about 900 ms later and counts.
    val early = counter.frames(straight, 10_600)
    assertEquals("up", early.phase)
    assertEquals(1, early.repetitions)
    counter.frames(bent, 11_200)
    assertEquals(2, counter.frames(straight, 11_300).repetitions)
  }

  @Test
  fun reachEstimateReadsAShortenedArmAsBent() {
    val counter = PoseCounter().apply { reset("push-up-camera") }
    // Five straight frames give the counter its extended-arm references.
    counter.frames(straight, 0, 5)
    // The arm looks straight, but the wrist is at half the reach of the extended references.
    val foreshortened = counter.frames(pushUp(150 to 330, 150 to 360), 1_000)
    // The frame's own reading is down even though shoulder, elbow and wrist are all at x 150, a
    // straight 180° arm.
    assertEquals("down", foreshortened.diagnostics!!.observedPhase)
    assertEquals("down", foreshortened.phase)
  }

  @Test
  fun plankHoldsOnlyAfterThreeStableFrames() {
    val counter = PoseCounter().apply { reset("plank-camera") }
    val plank = pose(11 to (150 to 300), 13 to (150 to 360), 23 to (270 to 305), 27 to (400 to 310))
    val flared = pose(11 to (150 to 300), 13 to (250 to 360), 23 to (270 to 305), 27 to (400 to 310))
    assertFalse(counter.frames(plank, 0, 2).holdValid)
    // The flared elbow at x 250 brings the elbow feedback and breaks the run of plank frames.
    assertEquals("Dirsekleri omuz altına koy; gövden yere paralel olsun", counter.analyze(flared, 100).feedback)
    assertEquals("stabilizing", counter.frames(plank, 200, 2).phase)
    // After the flared frame, the plank frames at 200, 233 and 300 make three in a row; only the
    // third holds.
    val holding = counter.analyze(plank, 300)
    assertTrue(holding.holdValid)
    assertEquals("holding", holding.phase)
    // A pose with only a shoulder cannot hold.
    assertFalse(counter.analyze(pose(11 to (150 to 300)), 400).holdValid)
  }
}
