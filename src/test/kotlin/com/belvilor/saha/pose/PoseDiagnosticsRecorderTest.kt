/*
 * Checks the trace files PoseDiagnosticsRecorder writes to pose-diagnostics in the external files
 * directory, or in internal storage when there is none. It covers the tab-separated header, a row
 * for a recorded result that has diagnostics, pruning to MAX_FILES, and deleting a trace with no
 * rows. The files appear and disappear after the calls return, so the tests poll with waitUntil
 * and no Js.
 */
package com.belvilor.saha.pose

import com.belvilor.saha.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PoseDiagnosticsRecorderTest {
  private val context = RuntimeEnvironment.getApplication()
  private val directory = File(context.getExternalFilesDir(null) ?: context.filesDir, "pose-diagnostics")

  private fun traces() = directory.listFiles().orEmpty().filter { it.name.endsWith(".tsv") }

  private val result = PoseCounterResult(true, 2, true, "", 0.9, "up", PoseDiagnostics(170.0, null, "up", 3, "left"))

  @Test
  fun writesATraceOfResultsWithDiagnosticsAndPrunesOldOnes() {
    directory.mkdirs()
    // Fills the folder with MAX_FILES old traces whose names sort first, so the new trace must
    // push out the oldest, -000.
    repeat(PoseDiagnosticsRecorder.MAX_FILES) { File(directory, "pose-00000000-000000-%03d.tsv".format(it)).writeText("old") }
    val recorder = PoseDiagnosticsRecorder(context)
    recorder.reset(1_000)
    recorder.record(result, "push-up-camera", "back", 1_250, null, 640, 480)
    // A result without diagnostics adds no row, so the trace is the header plus one row.
    recorder.record(result.copy(diagnostics = null), "push-up-camera", "back", 1_300)
    recorder.dispose()
    val pruned = File(directory, "pose-00000000-000000-000.tsv")
    waitUntil { !pruned.exists() && traces().any { runCatching { it.readLines().size == 2 }.getOrDefault(false) } }

    val trace = traces().single { it.readText() != "old" }
    val lines = trace.readLines()
    assertEquals(2, lines.size)
    assertTrue(lines[0].startsWith("elapsedMs\texercise\tfacing\treps\taccepted\tobserved"))
    val row = lines[1].split('\t')
    // elapsedMs is 1_250 − 1_000 = 250. The null values become empty cells, and 640 and 480 are
    // the frame size passed in.
    assertEquals(listOf("250", "push-up-camera", "back", "2", "up", "up", "170.0", "", "0.9", "3", "left", "", "640", "480"), row.take(14))
    // Twelve fixed columns come first, then one for each RAW_COLUMNS entry.
    assertEquals(12 + PoseDiagnosticsRecorder.RAW_COLUMNS.size, row.size)
    assertFalse(pruned.exists())
    assertEquals(PoseDiagnosticsRecorder.MAX_FILES, traces().size)
  }

  @Test
  fun deletesAnEmptyTrace() {
    val recorder = PoseDiagnosticsRecorder(context)
    recorder.reset(0)
    // flush writes the file even with no rows, and dispose then deletes that empty trace.
    recorder.flush()
    waitUntil { traces().isNotEmpty() }
    recorder.dispose()
    waitUntil { traces().isEmpty() }
    assertTrue(traces().isEmpty())
  }
}
