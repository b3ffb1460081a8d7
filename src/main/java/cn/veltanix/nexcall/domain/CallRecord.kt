/*
 * Call record with derived views for grouping, threading and member lists.
 */
package cn.veltanix.nexcall.domain

data class CallRecord(
    val id: String,
    val contactName: String,
    val phone: String,
    val summary: String,
    val durationLabel: String,
    val timeLabel: String,
    val tags: List<String>,
    val task: String = "",
    val transcript: List<TranscriptLine> = emptyList(),
    val participants: List<Contact> = emptyList(),
) {
    /**
     * Two or more participants, or the 群组 tag, make it a group.
     */
    val isGroup: Boolean get() = participants.size > 1 || tags.contains("群组")
    /**
     * Groups thread by their own id; others share a thread per contact name.
     */
    val threadKey: String get() = if (isGroup) id else contactName
    /**
     * With no participants, one contact is built from this record's name and phone.
     */
    val threadMembers: List<Contact>
        get() = participants.ifEmpty {
            listOf(Contact("record-$id", contactName, phone, "", "", false))
        }
}
