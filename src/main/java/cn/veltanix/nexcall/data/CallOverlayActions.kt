/*
 * Holds four no-argument callbacks: hangup, take-over, speaker toggle and mute toggle.
 */
package cn.veltanix.nexcall.data

class CallOverlayActions(
    val onHangup: () -> Unit,
    val onTakeOver: () -> Unit,
    val onToggleSpeaker: () -> Unit,
    val onToggleMute: () -> Unit,
)
