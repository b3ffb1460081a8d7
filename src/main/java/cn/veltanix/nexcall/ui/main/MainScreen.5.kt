package cn.veltanix.nexcall.ui.main

import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.Contact

private fun List<CallRecord>.recordsForThread(threadKey: String): List<CallRecord> {
    // Non-group records also match by contact name.
    return filter { it.threadKey == threadKey || (!it.isGroup && it.contactName == threadKey) }
}

// Distinct members across all records, keyed by phone digits (or id when there are none).
private fun List<CallRecord>.threadMembers(): List<Contact> {
    val all = flatMap { it.threadMembers }
    val seen = mutableSetOf<String>()
    return all.filter {
        val key = it.phone.filter { ch -> ch.isDigit() }.ifBlank { it.id }
        // add returns false on a repeat key, so only each key's first member, in record order, is
        // kept.
        seen.add(key)
    }
}

private fun List<Contact>.matchingContactId(member: Contact): String? {
    val memberDigits = member.phone.filter { it.isDigit() }
    return firstOrNull { contact ->
        if (contact.id == member.id) return@firstOrNull true
        if (memberDigits.isNotBlank() && contact.phone.filter { it.isDigit() } == memberDigits) return@firstOrNull true
        // Name match is the last fallback; a blank member name never matches.
        member.name.isNotBlank() && contact.name == member.name
    }?.id
}
