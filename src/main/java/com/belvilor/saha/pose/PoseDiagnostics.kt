/*
 * Holds per-frame measurements that explain a counter result, for diagnostic traces.
 */
package com.belvilor.saha.pose

data class PoseDiagnostics(
    val jointAngle: Double? = null,
    val bodyAngle: Double? = null,
    val observedPhase: String,
    val stableFrames: Int,
    val side: String = "",
    val reason: String = "",
)
