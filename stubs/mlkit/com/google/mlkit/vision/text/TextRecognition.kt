// Replacement for ML Kit's text recognition, whose recognizer is native code that does not load
// on the JVM: it hands the image to Debian's tesseract (English) and groups the words of its TSV
// output into the blocks and lines ML Kit gives, each line with its box in the image's pixels.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.Detector
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.IOException

interface TextRecognizer : AutoCloseable {
  fun process(image: InputImage): Task<Text>

  override fun close()
}

object TextRecognition {
  @JvmStatic
  fun getClient(options: TextRecognizerOptions): TextRecognizer = object : Detector<Text>({ image ->
    recognize(image.bytes ?: throw IOException("No image data"))
  }), TextRecognizer {}

  private fun recognize(image: ByteArray): Text {
    val process = ProcessBuilder("tesseract", "stdin", "stdout", "-l", "eng", "tsv").start()
    val output = StringBuilder()
    val reader = Thread { output.append(process.inputStream.bufferedReader().readText()) }.apply { start() }
    process.outputStream.use { it.write(image) }
    process.errorStream.readBytes()
    reader.join()
    if (process.waitFor() != 0) throw IOException("tesseract failed")
    // Columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text.
    // Level 4 rows are lines with their boxes; level 5 rows are their words.
    val boxes = linkedMapOf<List<Int>, Rect>()
    val words = linkedMapOf<List<Int>, MutableList<String>>()
    output.lineSequence().drop(1).map { it.split('\t') }.filter { it.size >= 12 }.forEach { row ->
      val key = row.subList(1, 5).map(String::toInt)
      val (left, top, width, height) = row.subList(6, 10).map(String::toInt)
      when (row[0]) {
        "4" -> boxes[key] = Rect(left, top, left + width, top + height)
        "5" -> if (row[11].isNotBlank()) words.getOrPut(key) { mutableListOf() }.add(row[11].trim())
      }
    }
    val blocks = boxes.keys.filter { words.containsKey(it) }.groupBy { it.subList(0, 2) }
      .values.map { keys -> Text.TextBlock(keys.map { Text.Line(words.getValue(it).joinToString(" "), boxes[it]) }) }
    return Text(blocks)
  }
}
