/*
 * Reports true only after a set number of valid frames in a row, and any invalid frame starts the
 * count over.
 */
package com.belvilor.saha.pose

class ConsecutiveFrameGate(private val requiredFrames: Int) {
    var stableFrames: Int = 0
        private set

    init {
        // A zero or negative count throws IllegalArgumentException at construction.
        require(requiredFrames > 0)
    }

    fun reset() {
        stableFrames = 0
    }

    /** An invalid frame always resets the consecutive frame count. */
    fun update(valid: Boolean): Boolean {
        if (!valid) {
            reset()
            return false
        }

        // The count is capped at requiredFrames, so with requiredFrames 3 the calls valid, valid,
        // valid, valid return false, false, true, true while the count stays at 3.
        stableFrames = (stableFrames + 1).coerceAtMost(requiredFrames)
        return stableFrames >= requiredFrames
    }
}
