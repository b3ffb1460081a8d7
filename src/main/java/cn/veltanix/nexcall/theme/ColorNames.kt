/*
 * Gives screens lower-case aliases for the theme colours; each val holds the same Color as its
 * capitalised counterpart in Color.kt, so changing a colour there changes the alias too.
 */
package cn.veltanix.nexcall.theme

// ── Lower-case names used by the screens ───────────────────────────────────────
// They point at the colours in Color.kt. They live in their own file because nexGreen and
// NexGreen would both compile to getNexGreen() in one file class.
val nexGreen        = NexGreen
val nexGreenBg      = NexGreenBg
val nexPanel        = NexPanel
val nexBorder       = NexBorder
val nexText         = NexText
val nexMuted        = NexMuted
val nexMuted2       = NexMuted2
val nexDanger       = NexDanger
val nexChatBg       = NexChatBg
val nexBubbleOut    = NexBubbleOut
val nexBubbleIn     = NexBubbleIn
val nexSettingsBg   = NexSettingsBg
val nexHeaderBg     = NexHeaderBg
val nexNavBg        = NexNavBg
/**
 * Dark text on green buttons; it follows NexText.
 */
val nexDark         = NexText
