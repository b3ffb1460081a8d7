/*
 * Possible speakers in a call, each with a display label.
 */
package cn.veltanix.nexcall.domain

enum class Speaker(val label: String) {
    Ai("AI"),
    Other("对方"),
    Owner("机主"),
    System("系统")
}
