package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

/** veltanix 错误 JSON `{"error":"...","detail":"..."}`。 */
@Serializable
data class VeltanixErrorDto(
    val error: String = "",
    val detail: String = "",
)
