/*
 * Keeps short-lived copies of local videos in a cache subfolder under random UUID names and
 * reports their frame timing to React Native. copy streams a content or file URI into a .part
 * file, renames it to .mp4, then calls inspect, which reads the video track's format and every
 * sample timestamp. purge runs before and after each copy, so expired files, leftover partial
 * files and clips over the count or size budget are removed. file gates every lookup by id shape
 * and by age, so an id is only usable within TTL_MS of its copy finishing. Bad input surfaces as
 * IllegalArgumentException from require, or as IOException.
 */
package com.belvilor.saha.pose

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.IOException
import java.util.UUID

object LocalReviewStore {
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000), measured from a file's last-modified
     * time.
     */
    const val TTL_MS = 60L * 60L * 1000L
    /**
     * 150 MiB (157,286,400 bytes), used as the per-clip cap in copy and inspect and as the total
     * budget purge keeps.
     */
    const val MAX_BYTES = 150L * 1024L * 1024L

    fun directory(context: Context): File {
        val directory = File(context.cacheDir, "hareket-local-review")
        directory.mkdirs()
        return directory
    }

    fun file(context: Context, id: String): File {
        // Ids are the 36-character lowercase UUID strings copy creates, and the pattern also keeps
        // path separators and dots out of the file name.
        require(id.matches(Regex("[a-f0-9-]{36}"))) { "Invalid clip" }
        val file = File(directory(context), "$id.mp4")
        // Missing and expired clips fail here alike, and the expired file is left for purge to
        // delete.
        require(
            file.exists() &&
                System.currentTimeMillis() - file.lastModified() < TTL_MS
        ) { "Clip expired" }
        return file
    }

    fun purge(context: Context) {
        val now = System.currentTimeMillis()

        // Partial files go regardless of age.
        directory(context).listFiles()
            .orEmpty()
            .filter { it.name.endsWith(".part") || now - it.lastModified() >= TTL_MS }
            .forEach { it.delete() }

        // Recordings in the cache's Camera folder are removed by age only, so fresh ones stay for
        // capturedFile and copy.
        File(context.cacheDir, "Camera").listFiles()
            .orEmpty()
            .filter {
                it.extension.lowercase() in listOf("mp4", "mov") &&
                    now - it.lastModified() >= TTL_MS
            }
            .forEach { it.delete() }

        // Keep only the five newest clips that fit within the size budget.
        var total = 0L
        var kept = 0
        // Newest first, so older clips go first. A clip over the remaining budget is dropped even
        // when an older, smaller one still fits: 100, 60 and 40 MB keeps 100 and 40. A dropped
        // clip takes none of the five places.
        directory(context).listFiles()
            .orEmpty()
            .filter { it.extension == "mp4" }
            .sortedByDescending { it.lastModified() }
            .forEach { file ->
                if (kept >= 5 || total + file.length() > MAX_BYTES) {
                    file.delete()
                } else {
                    total += file.length()
                    kept += 1
                }
            }
    }

    @Throws(IOException::class)
    fun inspect(context: Context, id: String): WritableMap {
        val file = file(context, id)
        // The range starts at 1, so an empty file is rejected before the extractor sees it.
        require(file.length() in 1..MAX_BYTES) { "Clip too large" }
        val extractor = MediaExtractor()
        val times = mutableListOf<Double>()
        var fps = 0.0
        var width = 0
        var height = 0
        var rotation = 0
        try {
            extractor.setDataSource(file.absolutePath)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/") == true
            } ?: throw IllegalArgumentException("No video track")
            val format = extractor.getTrackFormat(track)
            // Each key is optional: a missing frame rate or rotation keeps 0, while a missing
            // width or height fails the check below.
            try {
                fps = format.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
            } catch (_: Exception) {
            }
            try {
                width = format.getInteger(MediaFormat.KEY_WIDTH)
            } catch (_: Exception) {
            }
            try {
                height = format.getInteger(MediaFormat.KEY_HEIGHT)
            } catch (_: Exception) {
            }
            try {
                rotation = format.getInteger(MediaFormat.KEY_ROTATION)
            } catch (_: Exception) {
            }
            require(width in 1..16384 && height in 1..16384) {
                "Video dimensions unavailable"
            }
            // Before Android 8.1 the pixel count is capped at 4,194,304: 1920 × 1080 = 2,073,600
            // passes, 3840 × 2160 = 8,294,400 is rejected.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                require(width.toLong() * height <= 4_194_304L) {
                    "Use a lower resolution local video"
                }
            }
            extractor.selectTrack(track)
            do {
                // A negative sample time means no samples remain, and the count check ends reading
                // on very long clips.
                if (extractor.sampleTime < 0 || times.size > 18_000) break
                // Sample times are in microseconds, so 33,366 becomes 33.366 ms.
                val sampleTime = extractor.sampleTime / 1_000.0
                if (sampleTime.isFinite()) times.add(sampleTime)
            } while (extractor.advance())
        } finally {
            extractor.release()
        }
        // Duplicates are merged and sorting restores display order, since samples can arrive in
        // decode order.
        val uniqueTimes = times.distinct().sorted()
        require(uniqueTimes.size in 2..18_000) { "Frame timestamps unavailable" }
        // Duration is the last frame's start time, not last minus first.
        val durationMs = uniqueTimes.last()
        require(durationMs in 100.0..60_000.0) { "Use a video under one minute" }
        // Median interval between consecutive frames.
        val interval = uniqueTimes.zipWithNext { a, b -> b - a }.sorted()
            .let { it[it.size / 2] }

        return Arguments.createMap().apply {
            putString("id", id)
            putDouble("durationMs", durationMs)
            putDouble("expiresAt", (file.lastModified() + TTL_MS).toDouble())
            // With frame times 0, 33, 66 and 100 ms the sorted intervals are 33, 33, 34; index 3 /
            // 2 = 1 picks 33, about 30.3 fps.
            putDouble("effectiveFps", if (interval > 0) 1_000.0 / interval else 0.0)
            putDouble("nominalFps", fps)
            if (width > 0 && height > 0) {
                // A 1920 × 1080 track with rotation 90 reports displayWidth 1080 and displayHeight
                // 1920; 0 and 180 keep stored order.
                val displayRotated = rotation % 180 != 0
                putInt("displayWidth", if (displayRotated) height else width)
                putInt("displayHeight", if (displayRotated) width else height)
            }
            putArray("frameTimesMs", Arguments.createArray().apply {
                uniqueTimes.forEach { pushDouble(it) }
            })
        }
    }

    @Throws(IOException::class)
    fun capturedFile(context: Context, uri: Uri): File {
        require(uri.scheme == "file") { "Capture must be local" }
        // canonicalFile resolves .. segments and symlinks before the prefix test, and the trailing
        // separator stops a sibling folder whose name starts with the cache folder's name.
        val file = File(uri.path.orEmpty()).canonicalFile
        val root = context.cacheDir.canonicalPath + File.separator
        require(
            file.path.startsWith(root) && file.extension.lowercase() in listOf("mp4", "mov")
        ) { "Invalid capture path" }
        return file
    }

    @Throws(IOException::class)
    fun copy(context: Context, uri: Uri, fromCapture: Boolean): WritableMap {
        // Purging first frees budget; the purge after inspect trims again with the new clip
        // counted as newest.
        purge(context)
        // A bad capture path fails here, before any partial file exists.
        val capture = if (fromCapture) capturedFile(context, uri) else null
        if (!fromCapture) {
            require(uri.scheme == "content" || uri.scheme == "file") {
                "A local file is required"
            }
        }
        val id = UUID.randomUUID().toString()
        val partial = File(directory(context), "$id.part")
        val destination = File(directory(context), "$id.mp4")
        try {
            var total = 0L
            context.contentResolver.openInputStream(uri)?.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Checked per 64 KiB chunk, so copying stops as soon as the running total
                        // passes the cap.
                        require(total <= MAX_BYTES) { "Clip too large" }
                        output.write(buffer, 0, read)
                    }
                }
            } ?: throw IllegalArgumentException("Video unavailable")
            // Only a complete copy gets the .mp4 name that file, inspect and purge's budget look
            // for.
            require(partial.renameTo(destination)) { "Cannot save local clip" }
            // Starts the TTL clock when the copy finished.
            destination.setLastModified(System.currentTimeMillis())
            return inspect(context, id).apply {
                if (fromCapture) File(uri.path!!).delete()
                purge(context)
            }
        } catch (exception: Exception) {
            partial.delete()
            destination.delete()
            throw exception
        } finally {
            capture?.delete()
        }
    }
}
