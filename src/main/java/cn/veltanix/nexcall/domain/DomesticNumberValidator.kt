/*
 * Checks a dialed number against mainland China rules and returns a normalized form, an allowed
 * flag and a reason.
 */
package cn.veltanix.nexcall.domain

object DomesticNumberValidator {
    private val mobile = Regex("^1[3-9]\\d{9}$")
    private val landline = Regex("^0\\d{2,3}\\d{7,8}$")
    private val serviceNumber = Regex("^400\\d{7}$")
    private val emergencyNumbers = setOf("110", "119", "120", "122")

    fun validate(rawNumber: String): NumberValidation {
        // Spaces, hyphens and parentheses are stripped before any check.
        val compact = rawNumber.trim().replace(Regex("[\\s\\-()]"), "")
        if (compact.isBlank()) return NumberValidation("", false, "请输入被叫号码")
        // Other international prefixes are rejected; +86 and 0086 pass through.
        if (compact.startsWith("+") && !compact.startsWith("+86"))
            return NumberValidation(compact, false, "MVP 只允许呼叫中国大陆真实号码")
        if (compact.startsWith("00") && !compact.startsWith("0086"))
            return NumberValidation(compact, false, "MVP 不接入国际落地通道")

        // With the country prefix gone, emergency numbers are refused before pattern checks.
        val domestic = compact.removePrefix("+86").removePrefix("0086")
        if (domestic in emergencyNumbers)
            return NumberValidation(domestic, false, "禁止对紧急号码发起 AI 外呼")
        val allowed = mobile.matches(domestic) || landline.matches(domestic) || serviceNumber.matches(domestic)
        // Allowed numbers gain +86, e.g. "0086 13912345678" becomes "+8613912345678"; rejected
        // ones stay bare.
        return NumberValidation(
            normalized = if (allowed) "+86$domestic" else domestic,
            isAllowed = allowed,
            reason = if (allowed) "号码可通过国内持牌云通信通道外呼" else "仅支持大陆手机号、固定电话或 400 号码",
        )
    }
}
