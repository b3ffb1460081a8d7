/*
 * A phone-book entry with role, note and favorite flag.
 */
package cn.veltanix.nexcall.domain

data class Contact(
    val id: String,
    val name: String,
    val phone: String,
    val role: String,
    val note: String,
    val isFavorite: Boolean = false,
)
