// Stand-in for ML Kit's Text: recognized blocks of lines.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
  class TextBlock(val lines: List<Line>)

  class Line(val text: String, val boundingBox: Rect?)
}
