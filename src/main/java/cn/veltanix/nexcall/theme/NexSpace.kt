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
  @get:JvmName("getS4Alias") val S4 = s4
  @get:JvmName("getS8Alias") val S8 = s8
  @get:JvmName("getS12Alias") val S12 = s12
  @get:JvmName("getS16Alias") val S16 = s16
  @get:JvmName("getS20Alias") val S20 = s20
  @get:JvmName("getS24Alias") val S24 = s24
}
