/*
 * Decodes the app script list reply; updatedAt and publishStatus fall back to empty strings when
 * the server leaves them out.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

/**
 * GET /api/app/scripts answers {items: [...]}; a missing items decodes as an empty list.
 */
@Serializable
data class AppScriptsResponseDto(
    val items: List<AppScriptItemDto> = emptyList(),
)

@Serializable
data class AppScriptItemDto(
    val scenarioId: String,
    val name: String,
    val scriptVersionId: String,
    val updatedAt: String = "",
    val publishStatus: String = "",
)
