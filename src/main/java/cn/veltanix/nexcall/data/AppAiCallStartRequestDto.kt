/*
 * Module-internal serializable request that starts an AI call; its selection field is serialized
 * as script_selection.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AppAiCallStartRequestDto(
  val contact: AppAiCallContactDto,
  @SerialName("script_selection")
  val scriptSelection: AppAiScriptSelectionDto,
)
