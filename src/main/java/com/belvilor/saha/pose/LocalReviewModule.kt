/*
 * Exposes to JavaScript, as the module HareketLocalReview, a local store of review video clips
 * backed by LocalReviewStore. importClip opens the system document picker and parks its promise;
 * the activity listener later takes that promise and copies the chosen video. All store work runs
 * in submission order on one background thread, and many calls purge the store before reading it.
 * invalidate detaches the listener, rejects an open picker and shuts the executor down.
 */
package com.belvilor.saha.pose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.Executors

class LocalReviewModule(
    private val context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {
    /**
     * The promise of the single open picker; it is non-null only between launching the picker and
     * its result, a launch failure or invalidate.
     */
    private var picker: Promise? = null
    /**
     * One thread keeps file copies, deletes and purges off the calling thread and runs them one at
     * a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val listener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
            // Results with other request codes belong to other listeners and are ignored.
            if (requestCode != REQUEST_VIDEO) return
            val promise = picker ?: return
            // The promise is taken and cleared first, so a repeated result is ignored and a new
            // importClip is no longer blocked.
            picker = null
            val uri = data?.data
            // A cancelled picker or a result without a URI resolves null rather than rejecting.
            if (resultCode != Activity.RESULT_OK || uri == null) {
                promise.resolve(null)
                return
            }
            // The copy runs on the executor; any exception rejects with VIDEO_IMPORT_FAILED.
            executor.execute {
                try {
                    promise.resolve(LocalReviewStore.copy(context, uri, fromCapture = false))
                } catch (error: Exception) {
                    promise.reject("VIDEO_IMPORT_FAILED", error.message)
                }
            }
        }
    }

    init {
        context.addActivityEventListener(listener)
        // The first purge is queued before any request's work, so it runs first.
        executor.execute { LocalReviewStore.purge(context) }
    }

    override fun getName(): String = "HareketLocalReview"

    @ReactMethod
    fun importClip(promise: Promise) {
        // Only one picker can be open; a second call is rejected with BUSY while the first promise
        // stays pending.
        if (picker != null) {
            promise.reject("BUSY", "A picker is already open")
            return
        }
        val activity = context.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No foreground activity")
            return
        }
        // The promise is stored before launching so the listener can find it, and it is cleared
        // again if the launch throws.
        picker = promise
        try {
            activity.startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    type = "video/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
                REQUEST_VIDEO
            )
        } catch (error: Exception) {
            picker = null
            promise.reject("VIDEO_IMPORT_FAILED", error.message)
        }
    }

    @ReactMethod
    fun adoptClip(uri: String, promise: Promise) {
        executor.execute {
            try {
                // The URI string from JavaScript is copied with fromCapture set to true; failures
                // reject with VIDEO_SAVE_FAILED.
                promise.resolve(LocalReviewStore.copy(context, Uri.parse(uri), fromCapture = true))
            } catch (error: Exception) {
                promise.reject("VIDEO_SAVE_FAILED", error.message)
            }
        }
    }

    @ReactMethod
    fun discardCapturedClip(uri: String, promise: Promise) {
        executor.execute {
            try {
                // This resolves true once delete has been called, whatever File.delete returns;
                // only an exception resolves false.
                LocalReviewStore.capturedFile(context, Uri.parse(uri)).delete()
                promise.resolve(true)
            } catch (_: Exception) {
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun inspectClip(id: String, promise: Promise) {
        executor.execute {
            try {
                // The purge runs first, and a failure from either call is reported as
                // VIDEO_EXPIRED.
                LocalReviewStore.purge(context)
                promise.resolve(LocalReviewStore.inspect(context, id))
            } catch (error: Exception) {
                promise.reject("VIDEO_EXPIRED", error.message)
            }
        }
    }

    @ReactMethod
    fun deleteClip(id: String, promise: Promise) {
        executor.execute {
            try {
                // Resolves the result of File.delete, but an exception resolves true.
                promise.resolve(LocalReviewStore.file(context, id).delete())
            } catch (_: Exception) {
                promise.resolve(true)
            }
        }
    }

    @ReactMethod
    fun purgeClips(promise: Promise) {
        executor.execute {
            LocalReviewStore.purge(context)
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun listClips(promise: Promise) {
        executor.execute {
            LocalReviewStore.purge(context)
            val result = Arguments.createArray()
            // A null listFiles result resolves an empty array; only mp4 files are listed, newest
            // first, each inspected by its file name without the extension, which is the id that
            // inspectClip and deleteClip take.
            LocalReviewStore.directory(context).listFiles()
                ?.filter { it.extension == "mp4" }
                ?.sortedByDescending { it.lastModified() }
                ?.forEach { file ->
                    try {
                        result.pushMap(LocalReviewStore.inspect(
                            context,
                            file.nameWithoutExtension
                        ))
                    } catch (_: Exception) {
                        // Clips that can no longer be inspected are removed.
                        file.delete()
                    }
                }
            promise.resolve(result)
        }
    }

    override fun invalidate() {
        context.removeActivityEventListener(listener)
        // A caller still waiting on the picker is rejected with CLOSED instead of being left
        // pending.
        picker?.reject("CLOSED", "Review closed")
        picker = null
        // shutdown lets tasks already queued finish, but rejects any submitted afterwards.
        executor.shutdown()
        super.invalidate()
    }

    private companion object {
        /**
         * This request code identifies this module's picker results in onActivityResult.
         */
        const val REQUEST_VIDEO = 7138
    }
}
