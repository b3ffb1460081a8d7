/*
 * One transcript entry: who spoke, what was said, and its time as a text label.
 */
package cn.veltanix.nexcall.domain

data class TranscriptLine(
    val id: String,
    val speaker: Speaker,
    val text: String,
    val timeLabel: String,
)
