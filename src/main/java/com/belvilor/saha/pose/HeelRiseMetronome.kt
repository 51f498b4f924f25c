/*
 * A main-thread Handler drives a self-rescheduling Runnable that plays one short tone per tick,
 * switching between two tones. start creates the ToneGenerator and posts the first beat. Each beat
 * plays a tone, flips the flag and posts itself at an absolute uptime target. stop cancels the
 * pending beat and releases the generator, and it also runs on its own when a tone is refused.
 */
package com.belvilor.saha.pose

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * Plays an alternating rising/falling beat once per second to pace the
 * heel-rise protocol.
 */
class HeelRiseMetronome {
    /**
     * Beats run on the main looper, and the state fields below have no synchronization.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var tone: ToneGenerator? = null
    private var running = false
    private var rising = true
    /**
     * The absolute uptime of the next beat; advancing it from the previous target rather than from
     * now keeps beats from drifting by each run's delay.
     */
    private var nextBeatAt = 0L

    private val beat = object : Runnable {
        override fun run() {
            if (!running) return
            // The rising beat uses DTMF 9 and the falling beat DTMF 1, each for 160 ms; a missing
            // generator counts as a refused tone.
            val accepted = tone?.startTone(if (rising) ToneGenerator.TONE_DTMF_9 else ToneGenerator.TONE_DTMF_1,
                    160) ?: false
            if (!accepted) {
                stop()
                Log.w("HareketPose", "Heel-rise metronome audio unavailable")
                return
            }
            rising = !rising
            nextBeatAt += 1_000
            val now = SystemClock.uptimeMillis()
            // If beats fell behind, for example the target became 11000 while now is 12500, the
            // next beat is set to 13500 instead of firing catch-up beats in a burst.
            if (nextBeatAt <= now) nextBeatAt = now + 1_000
            handler.postAtTime(this, nextBeatAt)
        }
    }

    fun start() {
        // A second start while running does nothing.
        if (running) return
        tone = try {
            ToneGenerator(AudioManager.STREAM_MUSIC, 65)
        } catch (_: RuntimeException) {
            Log.w("HareketPose", "Heel-rise metronome audio unavailable")
            return
        }
        running = true
        rising = true
        nextBeatAt = SystemClock.uptimeMillis()
        // post runs the first beat immediately; nextBeatAt already holds now, so later beats land
        // on one-second steps from this start.
        handler.post(beat)
    }

    fun stop() {
        running = false
        // Pending beats are removed before the generator is released, and the running check in
        // beat covers a run already in progress.
        handler.removeCallbacks(beat)
        tone?.stopTone()
        tone?.release()
        tone = null
    }
}
