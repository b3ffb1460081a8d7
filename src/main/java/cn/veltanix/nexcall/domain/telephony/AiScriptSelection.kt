/*
 * Models the two ways a call script can be chosen, a free-form prompt or an enterprise scenario
 * version, and gives each a task text for display.
 */
package cn.veltanix.nexcall.domain.telephony

sealed interface AiScriptSelection {
    val displayTask: String

    data class Custom(
        val title: String,
        val prompt: String,
    ) : AiScriptSelection {
        override val displayTask: String
            get() = prompt
    }

    data class Enterprise(
        val scenarioId: String,
        val scriptVersionId: String,
        val name: String,
    ) : AiScriptSelection {
        /**
         * Joins the non-blank name and version with a space, so "Renewal" and "v2" give "Renewal
         * v2"; if both are blank it falls back to scenarioId.
         */
        override val displayTask: String
            get() = listOf(name, scriptVersionId)
                .filter(String::isNotBlank)
                .joinToString(" ")
                .ifBlank { scenarioId }
    }
}
