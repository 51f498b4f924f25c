// Stand-in for ML Kit's pose detection (no served package detects poses on the JVM): for a
// camera frame it reports the landmarks that stood in front of the camera when the frame was
// taken; any other image shows none.
package com.google.mlkit.vision.pose

import android.graphics.PointF
import androidx.camera.core.CameraScene
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.Detector
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions

interface PoseDetector : AutoCloseable {
  fun process(image: InputImage): Task<Pose>

  override fun close()
}

object PoseDetection {
  @JvmStatic
  fun getClient(options: PoseDetectorOptions): PoseDetector = object : Detector<Pose>({ image ->
    val points = (image.mediaImage as? CameraScene.Frame)?.points.orEmpty()
    Pose(points.map { PoseLandmark(it.type, PointF(it.x, it.y), it.inFrameLikelihood) })
  }), PoseDetector {}
}
