/*
 * Defines the app's fixed light palette as Compose colors, grouped by use. Later groups alias
 * earlier values instead of repeating hex literals, so editing a base color also moves every alias
 * built on it. Theme.kt maps part of this palette onto Material3 color roles.
 */
package cn.veltanix.nexcall.theme

import androidx.compose.ui.graphics.Color

// ── Brand ──────────────────────────────────────────────────────────────────────
val NexGreen        = Color(0xFF07C160)
/**
 * Each literal is ARGB, so 0xFF07C160 above means alpha FF (fully opaque), red 07, green C1 and
 * blue 60.
 */
val NexGreenLight   = Color(0xFF34D17C)
val NexGreenBg      = Color(0xFFE7F8EF)

// ── Surfaces ───────────────────────────────────────────────────────────────────
val NexAppBg        = Color(0xFFF4F5F9)   // overall app background
val NexPanel        = Color(0xFFFFFFFF)   // card / panel
val NexPanel2       = Color(0xFFF7F8FB)
/**
 * Same value as NexPanel2, so the two currently render identically.
 */
val NexPanel3       = Color(0xFFF7F8FB)

// ── Borders ────────────────────────────────────────────────────────────────────
val NexBorder       = Color(0xFFECEEF2)

// ── Text ───────────────────────────────────────────────────────────────────────
val NexText         = Color(0xFF1A1B1E)
val NexMuted        = Color(0xFF646A73)
val NexMuted2       = Color(0xFF9499A0)

// ── Status ─────────────────────────────────────────────────────────────────────
val NexDanger       = Color(0xFFF5483B)

// ── Chat ───────────────────────────────────────────────────────────────────────
val NexChatBg       = Color(0xFFF4F5F9)
val NexBubbleOut    = Color(0xFFD8F3E4)   // outgoing bubble
val NexBubbleIn     = Color(0xFFFFFFFF)   // white bubble

// ── Call screen ────────────────────────────────────────────────────────────────
val NexCallBgTop    = Color(0xFF567889)
val NexCallBgMid    = Color(0xFF24418C)
val NexCallBgBottom = Color(0xFF17366F)

// ── Avatar palette ─────────────────────────────────────────────────────────────
val NexAvatarGreen  = Color(0xFFDDF6E8)
val NexAvatarAmber  = Color(0xFFFDF1DD)
val NexAvatarBlue   = Color(0xFFE2ECFF)

// ── Settings ───────────────────────────────────────────────────────────────────
val NexSettingsBg       = NexAppBg
val NexSettingsHeaderBg = NexAppBg

// ── Header / Nav ───────────────────────────────────────────────────────────────
val NexHeaderBg     = NexAppBg
val NexHeaderBorder = NexBorder
val NexNavBg        = NexPanel
val NexNavBorder    = NexBorder

