/*
 * Shared rejection text for enterprise scripts, used by the demo gateway's check.
 */
package cn.veltanix.nexcall.domain.telephony

const val ENTERPRISE_SCRIPT_REQUIRES_REAL_IVR_MESSAGE =
    "企业话术模板需要真机 IVR 通话能力，请检查设备管理权限和 IVR SDK 支持"
