/*
 * Carries one outbound call's inputs; when no script selection is given, a Custom selection wraps
 * the task text itself.
 */
package cn.veltanix.nexcall.domain.telephony

import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.DomesticLicensedVendor

data class OutboundCallRequest(
  val contact: Contact,
  val task: String,
  val vendor: DomesticLicensedVendor,
  val openingDisclosure: Boolean,
  val ownerTakeoverEnabled: Boolean,
  val scriptSelection: AiScriptSelection = AiScriptSelection.Custom("自定义话术模板", task),
)
