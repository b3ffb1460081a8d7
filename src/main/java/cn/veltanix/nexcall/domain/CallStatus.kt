/*
 * Stages a call can be in, each carrying a Chinese display label.
 */
package cn.veltanix.nexcall.domain

enum class CallStatus(val label: String) {
    Created("已创建"),
    Dialing("呼叫中"),
    Ringing("振铃"),
    Answered("已接通"),
    InProgress("AI 通话中"),
    HumanTakeover("本人接管"),
    Summarized("已总结"),
    Ended("已结束"),
    Failed("失败")
}
