/*
 * Carries an account's login identifiers, contact details and auth token as one serializable
 * record.
 */
package cn.veltanix.nexcall.ui.main

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of these
 * keys.
 */
@Serializable
internal data class VeltanixLoginDataDto(
    val accountId: String = "",
    val customerId: String = "",
    val tenantCode: String = "",
    val loginName: String = "",
    val customerName: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val authToken: String = "",
)
