/*
 * The three results one speak call can report, for callers to branch on.
 */
package cn.veltanix.nexcall.vivo

/**
 * speak() 的结果：克隆声已流式注入、已交给 vivo 端侧 TTS 排队，或失败。
 */
enum class SpeakOutcome {
    ClonedVoicePlayed,
    VivoTtsQueued,
    Failed,
}
