/*
 * Error reply body; missing error or detail fields decode as empty strings.
 */
package cn.veltanix.nexcall.ui.main

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthErrorDto(
    val error: String = "",
    val detail: String = "",
)
