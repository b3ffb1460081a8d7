package cn.veltanix.nexcall.ui.main

// ═══════════ 数据模型 ═══════════

data class Template(
    val id: String,
    val title: String,
    val content: String,
    val updatedAtMillis: Long = 0L,
)
