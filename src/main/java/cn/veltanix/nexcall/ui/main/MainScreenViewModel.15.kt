package cn.veltanix.nexcall.ui.main

import cn.veltanix.nexcall.data.TemplateItem
import cn.veltanix.nexcall.domain.CallPreferences
import cn.veltanix.nexcall.domain.Contact
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal val defaultPreferenceSections = listOf(
    PreferenceSection("通话风格", listOf(PreferenceOption("商务礼貌", true) {}, PreferenceOption("亲切自然", false) {}, PreferenceOption("简洁直接", false) {})),
    PreferenceSection("接管规则", listOf(PreferenceOption("通讯录联系人可 AI 代接", true) {}, PreferenceOption("陌生号码先提醒机主", false) {}, PreferenceOption("仅手动选择时接管", false) {}, PreferenceOption("不在通讯录来电由 AI 代接", false) {}, PreferenceOption("所有来电手动选择", false) {}, PreferenceOption("陌生号码 AI 自动代接", false) {})),
    PreferenceSection("拨打规则", listOf(PreferenceOption("每次拨打前确认", true) {}, PreferenceOption("已选联系人直接拨打", false) {})),
    PreferenceSection("摘要与通知", listOf(PreferenceOption("自动生成通话摘要", true) {}, PreferenceOption("仅手动查看摘要", false) {})),
    PreferenceSection("隐私安全", listOf(PreferenceOption("不透露地址、行程和验证码", true) {}, PreferenceOption("涉及付款时必须确认", true) {}, PreferenceOption("敏感问题直接转机主", false) {}))
)

/**
 * One shared client, built on first use, with 10 s connect and read timeouts.
 */
private val defaultAuthClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
}

internal val authJson = Json { ignoreUnknownKeys = true }

/**
 * Drops every contact whose id starts with "import-".
 */
internal fun List<Contact>.withoutLegacyImportedContacts(): List<Contact> =
    filterNot { contact -> contact.id.startsWith("import-") }

internal fun String.clockToSeconds(): Int {
    val parts = split(":")
    // "1:05" gives 65. Anything without exactly one colon gives 0, and a non-numeric part counts
    // as 0.
    if (parts.size != 2) return 0
    return (parts[0].toIntOrNull() ?: 0) * 60 + (parts[1].toIntOrNull() ?: 0)
}

/**
 * 65 gives "01:05". Minutes do not wrap into hours, so 3600 gives "60:00".
 */
internal fun Int.toClock(): String = "%02d:%02d".format(this / 60, this % 60)

internal fun TemplateItem.toUiTemplate(): Template = Template(id = id, title = title, content = content, updatedAtMillis = updatedAtMillis)

/**
 * 取出指定标题分区中已选中选项的标签;找不到分区时返回空列表。
 */
private fun selectedLabels(sections: List<PreferenceSection>, title: String): List<String> =
    sections.firstOrNull { it.title == title }
        ?.options
        .orEmpty()
        .filter { it.isSelected }
        .map { it.label }

fun sectionsToJson(
    sections: List<PreferenceSection>,
    prefs: CallPreferences,
): String {
    val payload = buildJsonObject {
        // Only the first selected style is sent, or "" when none is selected. applyPreferencesJson
        // treats a blank call_style as "keep current".
        put("call_style", selectedLabels(sections, "通话风格").firstOrNull().orEmpty())
        putJsonArray("handover_rules") {
            selectedLabels(sections, "接管规则").forEach { add(it) }
        }
        putJsonArray("dial_rules") {
            selectedLabels(sections, "拨打规则").forEach { add(it) }
        }
        putJsonArray("summary_rules") {
            selectedLabels(sections, "摘要与通知").forEach { add(it) }
        }
        putJsonArray("privacy_rules") {
            selectedLabels(sections, "隐私安全").forEach { add(it) }
        }
        put("opening_disclosure", prefs.openingDisclosure)
        put("auto_summary", prefs.autoSummary)
        put("privacy_guard", prefs.privacyGuard)
        put("silent_dial", prefs.silentDial)
    }
    return payload.toString()
}

/**
 * 把结构化偏好 JSON 应用到本地 sections / prefs。
 * 有目标标签的分区按标签重新设置选中状态,其余分区保持不变;JSON 无法解析时原样返回。
 */
fun applyPreferencesJson(
    body: String,
    sections: List<PreferenceSection>,
    prefs: CallPreferences,
): Pair<List<PreferenceSection>, CallPreferences> {
    // Bad JSON, or JSON that is not an object, returns both inputs unchanged.
    val obj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return sections to prefs
    // A missing key or a non-array value gives an empty set. Blank and null entries are dropped.
    fun arrSet(key: String): Set<String> =
        (obj[key] as? kotlinx.serialization.json.JsonArray)
            ?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()
    val callStyle = (obj["call_style"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull.orEmpty()

    val targetsBySection = mapOf(
        "通话风格" to if (callStyle.isNotBlank()) setOf(callStyle) else emptySet(),
        "接管规则" to arrSet("handover_rules"),
        "拨打规则" to arrSet("dial_rules"),
        "摘要与通知" to arrSet("summary_rules"),
        "隐私安全" to arrSet("privacy_rules"),
    )

    val newSections = sections.map { section ->
        val targets = targetsBySection[section.title]
        // Leaving the section as is when targets are empty means an absent or empty array never
        // clears a section. A non-empty set with no matching label deselects every option in it.
        if (targets.isNullOrEmpty()) section
        else section.copy(
            options = section.options.map { it.copy(isSelected = it.label in targets) },
        )
    }
    // Null for a missing or non-boolean key, so that pref keeps its current value.
    fun bool(key: String): Boolean? =
        (obj[key] as? kotlinx.serialization.json.JsonPrimitive)?.booleanOrNull

    val newPrefs = prefs.copy(
        openingDisclosure = bool("opening_disclosure") ?: prefs.openingDisclosure,
        autoSummary = bool("auto_summary") ?: prefs.autoSummary,
        privacyGuard = bool("privacy_guard") ?: prefs.privacyGuard,
        silentDial = bool("silent_dial") ?: prefs.silentDial,
    )
    return newSections to newPrefs
}

/**
 * Tries the message, then the cause's message, then the class's simple name. Anonymous classes
 * have a blank simple name, so they fall back to the fixed text.
 */
internal fun Throwable.readableMessage(): String =
    listOfNotNull(message, cause?.message).firstOrNull { it.isNotBlank() } ?: javaClass.simpleName.ifBlank { "未知错误" }

/**
 * 默认的鉴权 POST 请求实现: OkHttp + kotlinx.serialization,
 * 在 IO dispatcher 上执行,失败时把服务端返回的错误信息翻译成 IOException。
 */
internal suspend fun defaultAuthPost(url: String, body: Map<String, String>): String {
    val request = Request.Builder()
        .url(url)
        .post(authJson.encodeToString(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()
    return withContext(Dispatchers.IO) {
        // use() closes the response even when the error path throws.
        defaultAuthClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Prefer the "error" field, then "detail". If the body is not a valid
                // AuthErrorDto, the raw body is used. If that is blank, the HTTP reason phrase is
                // used.
                val detail = runCatching {
                    val parsed = authJson.decodeFromString(AuthErrorDto.serializer(), raw)
                    parsed.error.ifBlank { parsed.detail }
                }.getOrElse { raw }
                throw IOException("HTTP ${response.code}: ${detail.ifBlank { response.message }}")
            }
            raw
        }
    }
}

/** 默认用 Bearer 头去校验 session 是否有效。 */
internal suspend fun defaultAuthSessionGet(token: String): String {
    val request = Request.Builder()
        .url("https://api.service.example/api/session")
        .get()
        .header("Authorization", "Bearer $token")
        .build()
    return withContext(Dispatchers.IO) {
        defaultAuthClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Same error mapping as defaultAuthPost: error, then detail, then raw body, then
                // reason phrase.
                val detail = runCatching {
                    val parsed = authJson.decodeFromString(AuthErrorDto.serializer(), raw)
                    parsed.error.ifBlank { parsed.detail }
                }.getOrElse { raw }
                throw IOException("HTTP ${response.code}: ${detail.ifBlank { response.message }}")
            }
            raw
        }
    }
}
