/*
 * Speaks a countdown number from 1 to 3 through text-to-speech, falls back to a short beep when
 * speech cannot start, and calls onFailure when neither sound plays. Callers drive it through
 * update, which rebuilds the engine when the language changes, prepares it once per language, and
 * starts a cue only when the number changes. Each cue gets a fresh ticket. The progress listener,
 * the 350 ms start deadline and playTone all compare against that ticket, so only the latest cue
 * can beep, and it beeps at most once. Engine callbacks are reposted to the main looper, where
 * this state is read and written.
 */
package com.belvilor.saha.pose

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale

class ReadyCountdownAudio(
    context: Context,
    private val onFailure: (number: Int) -> Unit,
) {
  private val appContext = context.applicationContext
  private val main = Handler(Looper.getMainLooper())

  /**
   * Holds the number currently being cued, where 0 means none. Because silence resets it, sending
   * the same number again after silence replays the cue.
   */
  private var number = 0
  /**
   * Counter whose string form becomes each cue's utterance ID and ticket; for example, the third
   * cue uses "3".
   */
  private var generation = 0L
  /**
   * Ticket of the cue that may still beep. It is cleared once a beep plays or on silence, which
   * turns later matching callbacks into no-ops.
   */
  private var ticket: String? = null
  private var startDeadline: Runnable? = null

  private var speech: TextToSpeech? = null
  private var tone: ToneGenerator? = null
  // Access is sequenced through the Main thread. `voice` is assigned in the
  // init listener before `initialized` is published, so readers observing
  // initialized=true see a non-null voice (happens-before via the Handler).
  private var language = ""
  private var initialized = false
  private var voice: Voice? = null
  /**
   * Bumped by prepareSpeech and by release, so an init callback that carries an older value is
   * ignored.
   */
  private var speechGeneration = 0L
  /**
   * Set once an engine has been created for the current language; release resets it so the next
   * update tries again.
   */
  private var attempted = false

  fun update(nextLanguage: String, nextNumber: Int) {
    if (language != nextLanguage) {
      release()
      language = nextLanguage
    }
    if (language.isNotEmpty() && !attempted) prepareSpeech()
    // An unchanged number returns here, so repeated updates do not restart the cue.
    if (number == nextNumber) return
    silence()
    number = nextNumber
    // Numbers outside 1..3, such as 0, only silence the current cue.
    if (nextNumber !in 1..3) return

    generation += 1
    val token = generation.toString()
    ticket = token
    // Speech counts as started only if the engine exists, a voice was chosen and speak accepted
    // the request. QUEUE_FLUSH drops any earlier utterance.
    val spoke =
      try {
        val engine = speech
        engine != null &&
          initialized &&
          voice != null &&
          engine.speak(number.toString(), TextToSpeech.QUEUE_FLUSH, null, token) ==
            TextToSpeech.SUCCESS
      } catch (_: RuntimeException) {
        false
      }
    // If speech has not reported onStart within 350 ms, the deadline beeps instead; onStart for
    // this token cancels it.
    if (spoke) {
      val deadline = Runnable { playTone(token) }
      main.postDelayed(deadline, 350)
      startDeadline = deadline
    } else {
      // Speech is unavailable or failed to start, so play the local tone instead.
      playTone(token)
    }
  }

  private fun prepareSpeech() {
    attempted = true
    val requested = language
    // Captured so the init callback can tell whether release or a newer engine has replaced it.
    val generation = ++speechGeneration
    val engine =
      try {
        TextToSpeech(appContext) { status ->
          main.post {
            // This callback runs later on the main looper, so the engine may already have been
            // released and set to null.
            val engine = speech ?: return@post
            if (status != TextToSpeech.SUCCESS ||
              language != requested ||
              speechGeneration != generation) return@post
            try {
              // Prefer an installed offline voice with the exact locale, otherwise
              // the lowest-latency installed offline voice of the same language.
              val requestedLocale = Locale.forLanguageTag(language)
              val available =
                engine.voices.orEmpty().filterTo(mutableListOf()) { candidate ->
                  !candidate.isNetworkConnectionRequired &&
                    candidate.locale.language == requestedLocale.language &&
                    TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED !in candidate.features.orEmpty()
                }
              // For a request like "tr-TR", a voice with exactly that locale wins. Otherwise the
              // installed offline voice of the same language with the lowest latency value is
              // chosen.
              val selected = available.firstOrNull { it.locale == requestedLocale }
                ?: available.minByOrNull { it.latency }

              if (selected != null && engine.setVoice(selected) == TextToSpeech.SUCCESS) {
                voice = selected
                engine.setAudioAttributes(
                  AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
                )
                initialized = true
              }
            } catch (_: RuntimeException) {
              initialized = false
            }
          }
        }
      } catch (_: RuntimeException) {
        null
      }
    speech = engine
    engine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(utteranceId: String?) {
        main.post {
          if (ticket == utteranceId) cancelStartDeadline()
        }
      }

      @Deprecated("Required by UtteranceProgressListener")
      override fun onError(utteranceId: String?) {
        // playTone ignores IDs that are not the current ticket, so errors from stale utterances
        // cause no beep.
        main.post { playTone(utteranceId) }
      }

      override fun onError(utteranceId: String?, errorCode: Int) {
        main.post { playTone(utteranceId) }
      }

      override fun onDone(utteranceId: String?) = Unit
    })
  }

  private fun playTone(token: String?) {
    // A stale token, a cleared ticket or a number outside 1..3 returns here without sound.
    if (token == null || ticket != token || number !in 1..3) return
    // Consume the notification before playback so stop/error races cannot
    // produce a second beep for the same number.
    cancelStartDeadline()
    if (initialized) speech?.stop()
    ticket = null
    val played =
      try {
        // The generator is created on first use on the music stream at volume 65 out of 100, and
        // it is kept until release.
        val local = tone ?: ToneGenerator(AudioManager.STREAM_MUSIC, 65).also { tone = it }
        local.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
      } catch (_: RuntimeException) {
        false
      }
    // Called with the current number when the generator cannot be created or does not start the
    // tone.
    if (!played) onFailure(number)
  }

  fun silence() {
    cancelStartDeadline()
    ticket = null
    number = 0
    // Speech is stopped only after a voice has been set up.
    if (initialized) speech?.stop()
    tone?.stopTone()
  }

  private fun cancelStartDeadline() {
    startDeadline?.let(main::removeCallbacks)
    startDeadline = null
  }

  fun release() {
    // Invalidates any pending init callback before the engine is shut down.
    speechGeneration++
    silence()
    speech?.shutdown()
    speech = null
    tone?.release()
    tone = null
    initialized = false
    voice = null
    attempted = false
  }
}
