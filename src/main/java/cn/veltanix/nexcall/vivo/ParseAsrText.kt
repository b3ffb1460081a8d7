/*
 * A single pure function with no shared state. Callers get either non-blank text or null, and
 * never an exception, so a null result only says nothing usable came back, whatever the cause.
 */
package cn.veltanix.nexcall.vivo

import org.json.JSONObject

/**
 * 从 AsrCallback.onResult(resType, resJson) 的 JSON 取 ASR 文本。
 * 取 data.onebest，空则取 data.var；也兼容直接给纯文本。解析失败返回 null（不抛）。
 */
internal fun parseAsrText(resJson: String?): String? {
    if (resJson.isNullOrBlank()) return null
    val t = resJson.trim()
    // Text that is not JSON is returned trimmed, as is.
    if (!t.startsWith("{")) return t // 兜底：直接给纯文本就原样用
    return runCatching {
        // Invalid JSON or a missing data object gives null. A missing onebest reads as empty, so
        // the code falls back to var.
        val data = JSONObject(t).optJSONObject("data") ?: return@runCatching null
        // optString also returns an empty string for a present but blank onebest such as "  ", so
        // that too falls through to var. If both are blank the result is null.
        data.optString("onebest").takeIf { it.isNotBlank() }
            ?: data.optString("var").takeIf { it.isNotBlank() }
    }.getOrNull()
}
