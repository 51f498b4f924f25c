/*
 * Holds a crop rectangle as doubles and converts a pixel rectangle from raw buffer coordinates
 * into the upright frame for a given rotation.
 */
package com.belvilor.saha.pose

/**
 * Crop rectangle expressed in the upright (rotation-corrected) coordinate
 * space of the frame buffer.
 */
data class FieldPoseCrop(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
) {
    companion object {
        /**
         * Takes edges in raw buffer space and returns left, top, width and height in the frame
         * after rotation; for 90 and 270 the upright frame is bufferHeight wide, so width and
         * height swap.
         */
        fun upright(
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            bufferWidth: Int,
            bufferHeight: Int,
            rotationDegrees: Int,
        ): FieldPoseCrop = when (rotationDegrees) {
            // Example: buffer 640x480 with rect left 100, top 50, right 300, bottom 200 gives left
            // 480-200=280, top 100, width 150 and height 200.
            90 -> FieldPoseCrop(
                left = (bufferHeight - bottom).toDouble(),
                top = left.toDouble(),
                width = (bottom - top).toDouble(),
                height = (right - left).toDouble(),
            )

            // With the same rect this gives left 640-300=340, top 480-200=280, width 200 and
            // height 150; the size is unchanged and only the origin is mirrored.
            180 -> FieldPoseCrop(
                left = (bufferWidth - right).toDouble(),
                top = (bufferHeight - bottom).toDouble(),
                width = (right - left).toDouble(),
                height = (bottom - top).toDouble(),
            )

            // With the same rect this gives left 50, top 640-300=340, width 150 and height 200.
            270 -> FieldPoseCrop(
                left = top.toDouble(),
                top = (bufferWidth - right).toDouble(),
                width = (bottom - top).toDouble(),
                height = (right - left).toDouble(),
            )

            else -> FieldPoseCrop(
                left = left.toDouble(),
                top = top.toDouble(),
                width = (right - left).toDouble(),
                height = (bottom - top).toDouble(),
            )
        }
    }
}
