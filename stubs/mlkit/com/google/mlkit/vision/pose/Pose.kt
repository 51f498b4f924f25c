// Stand-in for ML Kit's Pose.
package com.google.mlkit.vision.pose

class Pose(landmarks: List<PoseLandmark>) {
  private val byType = landmarks.associateBy { it.landmarkType }

  fun getPoseLandmark(type: Int): PoseLandmark? = byType[type]
}
