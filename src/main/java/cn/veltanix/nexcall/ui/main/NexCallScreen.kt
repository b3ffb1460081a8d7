/*
 * Defines the closed set of screen destinations. Screens that need no input are data objects;
 * screens that need input are data classes holding that input as fields. Because the interface is
 * sealed, a `when` over NexCallScreen can be exhaustive, so a newly added screen must be handled
 * there before such a check compiles.
 */
package cn.veltanix.nexcall.ui.main

/** 主 Tab 与二级页。 */
sealed interface NexCallScreen {
    // 根 Tab
    data object Dialer : NexCallScreen
    data object Records : NexCallScreen
    data object AiCall : NexCallScreen
    data object Contacts : NexCallScreen
    data object Profile : NexCallScreen
    /** 头像裁剪；[sourceUri] 为所选图片。 */
    data class AvatarCrop(val sourceUri: String) : NexCallScreen
    data object Login : NexCallScreen

    // 拨号二级
    data object ActiveCall : NexCallScreen

    // AI 电话二级
    data object TemplatePicker : NexCallScreen
    data object TemplateManager : NexCallScreen
    /**
     * 模板编辑页；[id] 可为空，[returnToPicker] 默认为假。
     */
    data class TemplateEditor(val id: String?, val returnToPicker: Boolean = false) : NexCallScreen

    /**
     * ThreadDetail and ThreadMembers are both keyed only by threadKey. As data classes, two
     * instances with the same key compare equal and hash alike.
     */
    data class ThreadDetail(val threadKey: String) : NexCallScreen
    data class ThreadMembers(val threadKey: String) : NexCallScreen

    // 记录 → 详情
    data object CallDetail : NexCallScreen

    // 联系人
    data object ContactEditor : NexCallScreen
    data class ContactDetail(val contactId: String) : NexCallScreen

    // 我的二级
    data object Payment : NexCallScreen
    data object Settings : NexCallScreen
    /** 变声。 */
    data object Voice : NexCallScreen
    data object Plan : NexCallScreen
    data object HelpFeedback : NexCallScreen
    /** 企业微信授权。 */
    data object WecomAuth : NexCallScreen

    /** 变声二级：选择音色。 */
    data object VoicePicker : NexCallScreen

    // AI 电话子页
    data object AboutAiCall : NexCallScreen
    data object AiTakeoverNumbers : NexCallScreen
    /** 常用话术管理。 */
    data object CommonTemplateManager : NexCallScreen
    /** 话术模板。 */
    data object ScriptTemplates : NexCallScreen

    /** 偏好设置入口。 */
    data object PreferenceEntry : NexCallScreen

    /** 偏好设置某一分区的详情；[section] 为分区标识。 */
    data class PreferenceDetail(val section: String) : NexCallScreen

    // PC 登录
    data object PcLoginScanner : NexCallScreen
    /**
     * Unlike PcLoginScanner, this destination carries qrId. Equality compares qrId alone, so
     * confirm screens for different codes are distinct values.
     */
    data class PcLoginConfirm(val qrId: String) : NexCallScreen
}
