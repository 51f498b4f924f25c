/*
 * Unit tests for two pure helpers. FieldPoseCrop.upright maps a buffer rectangle into upright
 * coordinates for a rotation, and ConsecutiveFrameGate opens only after a run of valid frames.
 */
package com.belvilor.saha.pose

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GeometryTest {
  @Test
  fun fieldCropTurnsTheBufferRectangleUpright() {
    fun upright(rotation: Int) = FieldPoseCrop.upright(100, 50, 300, 150, 640, 480, rotation)
    // At 90 on the 640x480 buffer, x = 480 − bottom 150 = 330 and y = left 100, and width and
    // height swap.
    assertEquals(FieldPoseCrop(330.0, 100.0, 100.0, 200.0), upright(90))
    assertEquals(FieldPoseCrop(340.0, 330.0, 200.0, 100.0), upright(180))
    assertEquals(FieldPoseCrop(50.0, 340.0, 100.0, 200.0), upright(270))
    // A rotation that is not a right angle leaves the rectangle as it is, with width 300 − 100.
    assertEquals(FieldPoseCrop(100.0, 50.0, 200.0, 100.0), upright(45))
  }

  @Test
  fun frameGateNeedsConsecutiveValidFrames() {
    val gate = ConsecutiveFrameGate(3)
    assertFalse(gate.update(true))
    assertFalse(gate.update(true))
    assertTrue(gate.update(true))
    assertTrue(gate.update(true))
    // One invalid frame resets the run, so the next valid frame counts from one again.
    assertFalse(gate.update(false))
    assertFalse(gate.update(true))
  }
}
