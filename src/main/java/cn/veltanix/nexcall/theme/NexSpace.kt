package cn.veltanix.nexcall.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing on a 4 dp grid, plus s10; each name gives its dp value.
 */
object NexSpace {
  val s4 = 4.dp
  val s8 = 8.dp
  val s10 = 10.dp
  val s12 = 12.dp
  val s16 = 16.dp
  val s20 = 20.dp
  val s24 = 24.dp
  val s32 = 32.dp
}
