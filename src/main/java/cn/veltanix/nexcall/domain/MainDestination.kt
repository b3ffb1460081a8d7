/*
 * The app's top-level navigation tabs with their display labels.
 */
package cn.veltanix.nexcall.domain

enum class MainDestination(val label: String) {
    AiCall("AI 通话"),
    Records("记录"),
    Contacts("通讯录"),
    Dialer("拨号"),
    Settings("设置"),
}
