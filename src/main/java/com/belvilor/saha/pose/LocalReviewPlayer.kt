/*
 * Plays a locally stored clip inside a React Native view, with a muted VideoView underneath and an
 * ImageView on top that shows an exactly decoded frame while paused. setClip, setPlaying, setRate
 * and seek record what JavaScript asked for, and once the MediaPlayer is prepared, applyPlayback
 * and a forced seek reapply those requests. While paused, each seek decodes its target frame on
 * one worker thread and posts it to the main thread, where the ticket counter throws away any
 * result that a newer clip, seek or dispose has replaced. progress sends position, state and the
 * letterboxed content rectangle to JavaScript every 100 ms during playback and after completion,
 * errors and frame arrival.
 */
package com.belvilor.saha.pose

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView

import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event

import java.util.concurrent.Executors

import kotlin.math.min
import kotlin.math.round

class LocalReviewPlayer(private val context: ThemedReactContext) : FrameLayout(context) {

    private val video = VideoView(context)
    private val still = ImageView(context)
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs frame decodes one at a time, in the order the seeks asked for them.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Stays null until the VideoView is prepared, and setClip clears it, so applyPlayback and the
     * SEEK_CLOSEST path do nothing until the new clip is ready.
     */
    private var media: MediaPlayer? = null
    private var clip = ""
    /**
     * Holds milliseconds: seek rounds it for MediaPlayer.seekTo and multiplies it by 1000 to get
     * microseconds for the retriever.
     */
    private var requestedPosition = 0.0
    private var displayedPosition = 0.0
    private var displayedBitmap: Bitmap? = null
    private var playing = false
    @Volatile private var disposed = false
    /**
     * This is a generation counter that setClip, each paused seek and dispose increment. It is
     * volatile because the worker thread reads it.
     */
    @Volatile private var ticket = 0L

    private var rate = 1f

    init {
        setBackgroundColor(Color.BLACK)

        addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        still.scaleType = ImageView.ScaleType.FIT_CENTER
        // The still view is added second, so it draws over the video, and its visibility decides
        // which of the two is seen.
        addView(still, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))

        video.setOnPreparedListener { player ->
            media = player
            player.setVolume(0f, 0f)
            player.setLooping(false)
            applyPlayback()
            // The seek is forced so that a position requested before preparation still applies
            // and, when paused, gets its frame decoded.
            seek(requestedPosition, true)
        }
        video.setOnCompletionListener {
            playing = false
            // Hiding the still leaves the video's final frame visible after playback ends.
            still.visibility = GONE
            progress()
        }
        video.setOnErrorListener { _, _, _ ->
            playing = false
            progress(failed = true)
            // Returning true marks the error as handled by this listener.
            true
        }

        // This tick reposts itself every 100 ms until disposed; dispose also removes the pending
        // post.
        main.post(object : Runnable {
            override fun run() {
                if (disposed) return
                if (playing) progress()
                main.postDelayed(this, 100)
            }
        })
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The content rectangle depends on the view size, so it is sent again, with ready true so
        // the position reported is that of the displayed frame.
        if (displayedBitmap != null) main.post { progress(ready = true) }
    }

    fun setClip(value: String?) {
        if (value == clip || disposed) return
        // Incrementing the ticket makes any decode in flight for the old clip get discarded.
        ticket += 1
        clip = value ?: ""
        media = null
        requestedPosition = 0.0
        displayedPosition = 0.0

        still.setImageBitmap(null)
        displayedBitmap?.recycle()
        displayedBitmap = null

        try {
            // If either the purge or the path lookup throws, playback stops and a failed event is
            // sent.
            LocalReviewStore.purge(context)
            video.setVideoPath(LocalReviewStore.file(context, clip).absolutePath)
        } catch (error: Exception) {
            video.stopPlayback()
            progress(failed = true)
        }
    }

    fun setPlaying(value: Boolean) {
        playing = value
        applyPlayback()
        // Pausing forces a return to requestedPosition, which playback never advances, and decodes
        // that frame for the still.
        if (!value) seek(requestedPosition, force = true)
    }

    fun setRate(value: Float) {
        // For example, 2.0 becomes 1.0 and 0.1 becomes 0.25.
        rate = value.coerceIn(0.25f, 1.0f)
        applyPlayback()
    }

    private fun applyPlayback() {
        val player = media ?: return
        try {
            if (playing) {
                still.visibility = GONE
                video.start()
                player.playbackParams = player.playbackParams.setSpeed(rate)
            } else {
                video.pause()
                still.visibility = VISIBLE
            }
        } catch (error: Exception) {
            // Only the flag is reset; the still's visibility stays as it was set before the
            // failure.
            playing = false
        }
    }

    fun seek(value: Double, force: Boolean = false) {
        // A repeated unforced position prop is ignored, so it does not trigger a second decode.
        if (!force && requestedPosition == value) return
        requestedPosition = value.coerceAtLeast(0.0)

        // Seek to the exact frame where the API allows it.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Before preparation media is null and this call does nothing; the prepared
                // listener seeks again.
                media?.seekTo(round(requestedPosition).toLong(), MediaPlayer.SEEK_CLOSEST)
            } else {
                video.seekTo(requestedPosition.toInt())
            }
        } catch (error: Exception) {
            video.seekTo(requestedPosition.toInt())
        }

        if (!playing && clip.isNotEmpty() && !disposed) {
            // Each paused seek takes a new ticket, so only the newest decode can reach the screen.
            val generation = ++ticket
            val sourceClip = clip
            val requested = requestedPosition
            worker.execute {
                // The decode is skipped when a newer seek was queued while this one waited.
                if (disposed || generation != ticket) return@execute
                val retriever = MediaMetadataRetriever()
                var bitmap: Bitmap? = null
                try {
                    retriever.setDataSource(LocalReviewStore.file(context, sourceClip).absolutePath)
                    // Converts milliseconds to microseconds: 1500.4 ms becomes 1500400 µs.
                    val targetUs = round(requested * 1_000L).toLong()
                    bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        // The frame is scaled to fit within 1280 by 1280, which bounds the
                        // bitmap's memory.
                        retriever.getScaledFrameAtTime(
                            targetUs,
                            MediaMetadataRetriever.OPTION_CLOSEST,
                            1280,
                            1280
                        )
                    } else {
                        retriever.getFrameAtTime(targetUs, MediaMetadataRetriever.OPTION_CLOSEST)
                    }
                } catch (_: Exception) {
                    bitmap = null
                } catch (_: OutOfMemoryError) {
                    bitmap = null
                } finally {
                    retriever.release()
                }

                val result = bitmap
                main.post {
                    // A result that is stale because of dispose, a newer ticket, resumed playback
                    // or a changed clip is recycled and never shown.
                    if (disposed || generation != ticket || playing || sourceClip != clip) {
                        result?.recycle()
                        return@post
                    }
                    still.setImageBitmap(result)
                    // The previous bitmap is recycled only after the ImageView has switched to the
                    // new one.
                    displayedBitmap?.recycle()
                    displayedBitmap = result
                    displayedPosition = requested
                    still.visibility = VISIBLE
                    progress(ready = result != null, failed = result == null)
                }
            }
        }
    }

    private fun progress(ready: Boolean = false, failed: Boolean = false) {
        val bitmap = displayedBitmap
        val data = Arguments.createMap().apply {
            putString("clipId", clip)
            putDouble(
                "positionMs",
                if (ready && !playing) displayedPosition else video.currentPosition.toDouble()
            )
            putBoolean("playing", playing)
            putBoolean("ready", ready)
            putBoolean("failed", failed)

            if (bitmap != null && width > 0 && height > 0 && bitmap.width > 0 && bitmap.height > 0) {
                // The values are fractions of the view. For a 1000x500 view and a 1280x720 frame,
                // fit is 0.694, width is 0.889 and height is 1.0, which gives contentX 0.056 and
                // contentY 0.
                val fit = min(width.toDouble() / bitmap.width, height.toDouble() / bitmap.height)
                val contentWidth = bitmap.width * fit / width
                val contentHeight = bitmap.height * fit / height
                putDouble("contentX", (1.0 - contentWidth) / 2.0)
                putDouble("contentY", (1.0 - contentHeight) / 2.0)
                putDouble("contentWidth", contentWidth)
                putDouble("contentHeight", contentHeight)
            }
        }
        val surfaceId = UIManagerHelper.getSurfaceId(context)
        // Nothing is sent when no dispatcher exists for this view's id.
        UIManagerHelper.getEventDispatcherForReactTag(context, id)?.dispatchEvent(
            object : Event<Event<*>>(surfaceId, id) {
                override fun getEventName(): String = "topReviewProgress"
                override fun getEventData() = data
            }
        )
    }

    fun dispose() {
        // Setting the flag first makes queued worker tasks and posted callbacks return early.
        disposed = true
        ticket += 1
        // This drops the tick loop and any frame results still waiting to be posted.
        main.removeCallbacksAndMessages(null)
        video.stopPlayback()
        still.setImageBitmap(null)
        displayedBitmap?.recycle()
        displayedBitmap = null
        worker.shutdown()
    }
}
