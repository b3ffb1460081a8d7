/*
 * Describes a session reply for kotlinx.serialization; every field has a default, so a missing key
 * decodes to false, an empty string or true.
 */
package cn.veltanix.nexcall.ui.main

import kotlinx.serialization.Serializable

@Serializable
internal data class VeltanixSessionResponseDto(
    val ok: Boolean? = true,
    val authenticated: Boolean = false,
    val accountId: String = "",
    val customerId: String = "",
    val tenantCode: String = "",
    val loginName: String = "",
    val customerName: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
)
