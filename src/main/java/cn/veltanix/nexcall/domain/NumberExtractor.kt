package cn.veltanix.nexcall.domain

object NumberExtractor {
    private val separators = Regex("[ \\t\\-()+]")
    private val mobile = Regex("(?<!\\d)(?:86[ \\t\\-()+]*)?(1[3-9](?:[ \\t\\-()+]*\\d){9})(?!\\d)")

    fun extractDomesticMobiles(text: String): List<String> =
        mobile.findAll(text)
            .map { it.groupValues[1].replace(separators, "") }
            .distinct()
            .toList()
}
