/*
 * Holds one group call run: an id, a task string, its contacts, and mutable lists that start
 * empty.
 */
package cn.veltanix.nexcall.ui.main

import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.Contact

/**
 * A data class copy shares the same mutable records and skipped lists as the original.
 */
internal data class GroupCallRun(
    val id: String,
    val task: String,
    val contacts: List<Contact>,
    val records: MutableList<CallRecord> = mutableListOf(), val skipped: MutableList<String> = mutableListOf()
)
