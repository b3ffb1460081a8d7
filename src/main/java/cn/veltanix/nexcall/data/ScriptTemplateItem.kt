/*
 * scenarioId, name and scriptVersionId are required; the other three fields default to empty
 * strings or zero.
 */
package cn.veltanix.nexcall.data

data class ScriptTemplateItem(
    val scenarioId: String,
    val name: String,
    val scriptVersionId: String,
    val updatedAt: String = "",
    val updatedAtMillis: Long = 0L,
    val publishStatus: String = "",
)
