/*
 * Login reply envelope; absent ok decodes as false, absent data and error as null.
 */
package cn.veltanix.nexcall.ui.main

import kotlinx.serialization.Serializable

@Serializable
internal data class VeltanixLoginResponseDto(
    val ok: Boolean = false,
    val data: VeltanixLoginDataDto? = null,
    val error: String? = null,
)
