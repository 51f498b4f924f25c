/*
 * Holds one frame's result from a pose-based repetition counter, with optional diagnostics
 * attached.
 */
package com.belvilor.saha.pose

data class PoseCounterResult(
    val detected: Boolean,
    val repetitions: Int,
    val holdValid: Boolean,
    val feedback: String,
    val confidence: Double,
    val phase: String,
    val diagnostics: PoseDiagnostics? = null,
)
