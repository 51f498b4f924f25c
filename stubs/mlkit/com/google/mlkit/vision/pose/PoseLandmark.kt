// Stand-in for ML Kit's PoseLandmark, with the landmark types this app reads.
package com.google.mlkit.vision.pose

import android.graphics.PointF

/**
 * Keeps only a 2D position; ML Kit's PoseLandmark also gives getPosition3D.
 */
class PoseLandmark(val landmarkType: Int, val position: PointF, val inFrameLikelihood: Float) {
  companion object {
    const val LEFT_EAR = 7
    const val RIGHT_EAR = 8
    const val LEFT_SHOULDER = 11
    const val RIGHT_SHOULDER = 12
    const val LEFT_ELBOW = 13
    const val RIGHT_ELBOW = 14
    const val LEFT_WRIST = 15
    const val RIGHT_WRIST = 16
    const val LEFT_HIP = 23
    const val RIGHT_HIP = 24
    const val LEFT_KNEE = 25
    const val RIGHT_KNEE = 26
    const val LEFT_ANKLE = 27
    const val RIGHT_ANKLE = 28
    const val LEFT_HEEL = 29
    const val RIGHT_HEEL = 30
    const val LEFT_FOOT_INDEX = 31
    const val RIGHT_FOOT_INDEX = 32
  }
}
