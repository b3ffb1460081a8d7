package cn.veltanix.nexcall.domain

/**
 * silentDial and useClonedVoice default to false, so construction may omit them.
 */
data class CallPreferences(
    val selectedVendor: DomesticLicensedVendor,
    val openingDisclosure: Boolean,
    val autoSummary: Boolean,
    val privacyGuard: Boolean,
    val retentionDays: Int,
    val silentDial: Boolean = false,
    /** TTS uses the user's cloned voice instead of the preset default. */
    val useClonedVoice: Boolean = false,
)
