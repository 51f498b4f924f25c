/*
 * Writes pose counter results as tab-separated rows to a trace file, one row per frame that
 * carries diagnostics. All file work runs as tasks on one background thread, so the writer, file,
 * sample count and start time are only changed by queued tasks, in submission order. Call reset
 * first to open a trace; record appends rows to it, and flush pushes buffered rows to disk.
 * dispose closes the trace and stops the thread, after which further calls are silently dropped. A
 * write error closes the writer, so later rows are skipped until the next reset.
 */
package com.belvilor.saha.pose

import android.content.Context
import android.util.Log
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark
import java.io.BufferedWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/* Numeric exercise traces written as TSV files, capped at MAX_FILES files. */
class PoseDiagnosticsRecorder(context: Context) {
    /**
     * Falls back to internal storage when getExternalFilesDir returns null.
     */
    private val directory = File(context.getExternalFilesDir(null) ?: context.filesDir, "pose-diagnostics")
    private val executor = Executors.newSingleThreadExecutor()
    private var writer: BufferedWriter? = null
    private var startedAt = 0L
    private var samples = 0
    private var file: File? = null

    /**
     * A failing task drops the writer so later records stop writing. Tasks submitted after dispose
     * are rejected and ignored.
     */
    private fun enqueue(action: () -> Unit) {
        try {
            executor.execute {
                try {
                    action()
                } catch (_: Exception) {
                    Log.w("HareketPose", "Numeric diagnostic file unavailable")
                    runCatching { writer?.close() }
                    writer = null
                }
            }
        } catch (_: RejectedExecutionException) { }
    }

    /**
     * A previous trace is closed first, and deleted if it holds no rows.
     */
    fun reset(now: Long) = enqueue {
        closeCurrent()
        startedAt = now
        samples = 0
        directory.mkdirs()
        // The file name uses the wall clock, while the row timestamps are measured from now.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())
        var candidate = File(directory, "pose-$stamp.tsv")
        var suffix = 1
        // A name collision within the same millisecond adds -1, -2 and so on.
        while (candidate.exists()) candidate = File(directory, "pose-$stamp-${suffix++}.tsv")
        file = candidate
        writer = candidate.bufferedWriter().apply {
            // The header has 12 fixed columns plus 38 raw columns (2 frame sizes plus 12 landmarks
            // times 3), giving 50 in total.
            write("elapsedMs\texercise\tfacing\treps\taccepted\tobserved\tjointAngle\tbodyAngle\tconfidence\tstableFrames\tside\treason\t${RAW_COLUMNS.joinToString("\t")}\n")
            flush()
        }
    }

    fun record(
        result: PoseCounterResult,
        exercise: String,
        facing: String,
        now: Long,
        pose: Pose? = null,
        frameWidth: Int = 0,
        frameHeight: Int = 0,
    ) {
        // Results without diagnostics produce no row.
        val diagnostics = result.diagnostics ?: return
        // Landmark values are formatted on the caller's thread, before queuing, so the queued task
        // does not read the pose.
        val rawValues = ArrayList<String>(RAW_COLUMNS.size).apply {
            add(frameWidth.toString()); add(frameHeight.toString())
            for ((_, type) in RAW_LANDMARKS) {
                val landmark = pose?.getPoseLandmark(type)
                if (landmark == null) {
                    // A missing landmark, or a null pose, yields three empty cells so the columns
                    // stay aligned with the header.
                    add(""); add(""); add("")
                } else {
                    add(String.format(Locale.US, "%.1f", landmark.position.x))
                    add(String.format(Locale.US, "%.1f", landmark.position.y))
                    add(String.format(Locale.US, "%.3f", landmark.inFrameLikelihood))
                }
            }
        }
        enqueue {
            val current = writer ?: return@enqueue
            // Each trace is capped at 10,000 rows; later frames are dropped until reset.
            if (samples >= 10_000) return@enqueue
            // Pruning runs once per trace, on its first row, so a trace that stays empty never
            // triggers deletion of older files.
            if (samples == 0) prune()
            current.write(listOf(
                now - startedAt, exercise, facing, result.repetitions,
                result.phase, diagnostics.observedPhase, diagnostics.jointAngle ?: "",
                diagnostics.bodyAngle ?: "", result.confidence, diagnostics.stableFrames,
                diagnostics.side, diagnostics.reason, *rawValues.toTypedArray(),
            ).joinToString("\t"))
            current.newLine()
            // Rows are flushed every 30 samples, for example after rows 30, 60 and 90.
            if (++samples % 30 == 0) current.flush()
        }
    }

    fun flush() = enqueue { writer?.flush() }

    fun dispose() {
        // The close is queued before shutdown, so it still runs after earlier pending writes.
        enqueue { closeCurrent() }
        executor.shutdown()
    }

    private fun closeCurrent() {
        writer?.close(); writer = null
        // A trace with zero rows is removed so that empty files do not count toward the cap.
        if (samples == 0) file?.delete()
        file = null
    }

    // Keeps the newest MAX_FILES - 1 older traces besides the current one.
    private fun prune() {
        val keep = file
        // Names embed a yyyyMMdd-HHmmss-SSS stamp, so sorting by name roughly follows creation
        // time. dropLast spares the 199 newest files; with 250 older traces, the 51 oldest are
        // deleted.
        directory.listFiles { it.name.startsWith("pose-") && it.name.endsWith(".tsv") }
            ?.filterNot { it == keep }
            ?.sortedBy { it.name }
            ?.dropLast(MAX_FILES - 1)
            ?.forEach { it.delete() }
    }

    companion object {
        const val MAX_FILES = 200
        private val RAW_LANDMARKS = listOf(
            "leftShoulder" to PoseLandmark.LEFT_SHOULDER,
            "leftElbow" to PoseLandmark.LEFT_ELBOW,
            "leftWrist" to PoseLandmark.LEFT_WRIST,
            "leftHip" to PoseLandmark.LEFT_HIP,
            "leftKnee" to PoseLandmark.LEFT_KNEE,
            "leftAnkle" to PoseLandmark.LEFT_ANKLE,
            "rightShoulder" to PoseLandmark.RIGHT_SHOULDER,
            "rightElbow" to PoseLandmark.RIGHT_ELBOW,
            "rightWrist" to PoseLandmark.RIGHT_WRIST,
            "rightHip" to PoseLandmark.RIGHT_HIP,
            "rightKnee" to PoseLandmark.RIGHT_KNEE,
            "rightAnkle" to PoseLandmark.RIGHT_ANKLE,
        )
        /**
         * The order is X, Y, then likelihood for each landmark, matching the values built in
         * record.
         */
        val RAW_COLUMNS = listOf("frameWidth", "frameHeight") +
            RAW_LANDMARKS.flatMap { (name, _) -> listOf("${name}X", "${name}Y", "${name}L") }
    }
}
