/*
 * Plan data; amount keeps the price text before the first slash.
 */
package cn.veltanix.nexcall.ui.main

data class NexPlan(
    val price: String,
    val totalMinutes: Int,
    val tag: String,
) {
    val amount: String
        get() = price.substringBefore("/")
}
