package cn.veltanix.nexcall.domain

object NumberExtractor {
    private val separators = Regex("[ \\t\\-()+]")
    private val mobile = Regex("(?<!\\d)(?:86)?(1[3-9]\\d{9})(?!\\d)")

    fun extractDomesticMobiles(text: String): List<String> =
        mobile.findAll(text.replace(separators, ""))
            .map { it.groupValues[1] }
            .distinct()
            .toList()
}
