/*
 * Outcome of a number check: cleaned number, verdict and reason.
 */
package cn.veltanix.nexcall.domain

data class NumberValidation(
    val normalized: String,
    val isAllowed: Boolean,
    val reason: String,
)
