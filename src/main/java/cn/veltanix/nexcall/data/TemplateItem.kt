/*
 * A titled text template; updatedAtMillis defaults to zero when not given.
 */
package cn.veltanix.nexcall.data

data class TemplateItem(val id: String, val title: String, val content: String, val updatedAtMillis: Long = 0L)
