/*
 * Corner radii in dp, from small through medium to card size.
 */
package cn.veltanix.nexcall.theme

import androidx.compose.ui.unit.dp

object NexRadius {
  val sm = 8.dp
  val md = 12.dp
  val card = 16.dp
}
