/*
 * Builds the app's Material3 theme from the Nex palette and wraps content in it. The light color
 * scheme puts the brand green on the primary, secondary and tertiary roles with white text on top,
 * while typography stays at Material3 defaults.
 */
package cn.veltanix.nexcall.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * No dark variant is built here, and roles not listed keep lightColorScheme's defaults.
 */
private val NexCallColorScheme: ColorScheme = lightColorScheme(
  primary          = NexGreen,
  onPrimary        = NexPanel,
  primaryContainer = NexGreenBg,
  onPrimaryContainer = NexGreen,
  secondary        = NexGreen,
  onSecondary      = NexPanel,
  secondaryContainer = NexGreenBg,
  onSecondaryContainer = NexGreen,
  tertiary         = NexGreen,
  onTertiary       = NexPanel,
  background       = NexAppBg,
  onBackground     = NexText,
  surface          = NexPanel,
  onSurface        = NexText,
  surfaceVariant   = NexPanel2,
  onSurfaceVariant = NexMuted,
  error            = NexDanger,
  onError          = NexPanel,
  outline          = NexBorder,
  outlineVariant   = NexBorder,
)

/**
 * The Material3 default type scale; screens set their own sizes.
 */
private val NexCallTypography = Typography()

@Composable
fun NexCallTheme(content: @Composable () -> Unit) {
  // Composables inside content read these values through MaterialTheme.colorScheme and
  // MaterialTheme.typography.
  MaterialTheme(
    colorScheme = NexCallColorScheme,
    typography  = NexCallTypography,
    content     = content,
  )
}
