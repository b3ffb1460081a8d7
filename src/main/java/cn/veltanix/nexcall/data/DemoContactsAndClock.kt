/*
 * Supplies four fixed sample contacts and an Int extension that renders a count of seconds as a
 * zero-padded minutes:seconds string.
 */
package cn.veltanix.nexcall.data

import cn.veltanix.nexcall.domain.Contact

internal val demoContacts = listOf(
    Contact("c1", "李总", "138 0000 0001", "客户负责人", "常用联系人，偏正式沟通", true),
    Contact("c2", "张医生", "010-00000002", "诊所", "预约和检查结果确认", false),
    Contact("c3", "王律师", "13800000003", "法律顾问", "合同、合规事项", true),
    Contact("c4", "陈经理", "15000000004", "供应商", "报价与交付排期", false),
)

/**
 * For example, 125 gives 2 minutes and 5 seconds, so "02:05". Minutes are not capped at 59, so
 * 3600 gives "60:00".
 */
internal fun Int.toClock(): String {
    val minutes = this / 60
    val remainSeconds = this % 60
    return "%02d:%02d".format(minutes, remainSeconds)
}
