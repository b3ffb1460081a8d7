/*
 * Holds a display width and height, a left and top offset, and a scale, all as floats.
 */
package cn.veltanix.nexcall.ui.main

internal data class CropLayout(
    val displayWidth: Float,
    val displayHeight: Float,
    val left: Float,
    val top: Float,
    val scale: Float,
)
