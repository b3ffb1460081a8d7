/*
 * Pins the domestic calling rules. It covers how DomesticNumberValidator normalizes numbers and
 * words its refusals, the order in which DomesticTelephonyPolicy checks a request, and how
 * NumberExtractor finds mainland mobiles in free text. Everything here is a pure call with no
 * setup.
 */
package cn.veltanix.nexcall.domain

import cn.veltanix.nexcall.domain.telephony.DomesticTelephonyPolicy
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DomesticRulesTest {
    @Test
    fun validatorAllowsDomesticNumbersAndNormalizesThem() {
        // Spaces and dashes are stripped and an 11-digit mobile gains +86, so " 138-0013-8000 "
        // becomes +8613800138000.
        assertEquals("+8613800138000", DomesticNumberValidator.validate(" 138-0013-8000 ").normalized)
        assertTrue(DomesticNumberValidator.validate("+86 13800138000").isAllowed)
        // Landlines with a bracketed area code and 400 numbers pass as well, not only mobiles.
        assertTrue(DomesticNumberValidator.validate("(010) 12345678").isAllowed)
        assertTrue(DomesticNumberValidator.validate("4001234567").isAllowed)
    }

    @Test
    fun validatorRefusesForeignEmergencyBlankAndMalformedNumbers() {
        assertEquals("请输入被叫号码", DomesticNumberValidator.validate("  ").reason)
        assertEquals("MVP 只允许呼叫中国大陆真实号码", DomesticNumberValidator.validate("+14155550100").reason)
        // A 00 prefix gets its own refusal, separate from the one for a +1 number.
        assertEquals("MVP 不接入国际落地通道", DomesticNumberValidator.validate("0044123456").reason)
        // The emergency check still applies when the number carries a +86 prefix.
        assertEquals("禁止对紧急号码发起 AI 外呼", DomesticNumberValidator.validate("+86110").reason)
        // A refused number still reports its normalized form, here the unchanged 12345.
        val short = DomesticNumberValidator.validate("12345")
        assertFalse(short.isAllowed)
        assertEquals("12345", short.normalized)
    }

    @Test
    fun policyChecksNumberBeforeTask() {
        fun request(phone: String, task: String) = OutboundCallRequest(
            contact = Contact(id = "c1", name = "王经理", phone = phone, role = "", note = ""),
            task = task,
            vendor = DomesticLicensedVendor.entries.first(),
            openingDisclosure = true,
            ownerTakeoverEnabled = true,
        )
        // Both the number and the task are bad here, and the number's reason is the one reported,
        // which shows the number is checked first.
        val refused = DomesticTelephonyPolicy.evaluate(request("110", " "))
        assertFalse(refused.allowed)
        assertEquals("禁止对紧急号码发起 AI 外呼", refused.reason)
        val blankTask = DomesticTelephonyPolicy.evaluate(request("13800138000", "  "))
        assertFalse(blankTask.allowed)
        assertEquals("请先写清楚 AI 需要完成的通话任务", blankTask.reason)
        // A task refusal still carries the normalized number, because the number check passed
        // before the task was looked at.
        assertEquals("+8613800138000", blankTask.normalizedNumber)
        assertTrue(DomesticTelephonyPolicy.evaluate(request("13800138000", "确认订单")).allowed)
    }

    @Test
    fun extractorFindsDistinctMobilesInFreeText() {
        // Dashes, a +86 prefix and spaces are all tolerated. The repeated 13800138000 appears
        // once, first-seen order is kept, and the landline is skipped.
        val text = "张三 138-0013-8000，李四 +86 139 0000 1111；重复 13800138000，座机 01012345678"
        assertEquals(listOf("13800138000", "13900001111"), NumberExtractor.extractDomesticMobiles(text))
        // A run of twelve digits is not read as an 11-digit mobile plus one extra digit, so
        // nothing is found.
        assertEquals(emptyList<String>(), NumberExtractor.extractDomesticMobiles("138001380001"))
        // Two mobiles separated by a single space are both found.
        assertEquals(listOf("13800138000", "13900001111"), NumberExtractor.extractDomesticMobiles("13800138000 13900001111"))
    }
}
