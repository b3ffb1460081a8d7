/*
 * Pulls distinct, digit-only mobile numbers out of free text.
 */
package cn.veltanix.nexcall.domain

object NumberExtractor {
    private const val SEPARATOR = "[ \\t\\-()+]"
    private val separators = Regex(SEPARATOR)
    /**
     * Separators may split the digits; a leading 86 is matched but not captured.
     */
    private val mobile = Regex("(?<!\\d)(?:86$SEPARATOR*)?(1[3-9](?:$SEPARATOR*\\d){9})(?!\\d)")

    fun extractDomesticMobiles(text: String): List<String> =
        mobile.findAll(text)
            .map { it.groupValues[1].replace(separators, "") }
            .distinct()
            .toList()
}
