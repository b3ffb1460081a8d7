package cn.veltanix.nexcall.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Global TTS voice mode (preset vs cloned), readable synchronously once [ensure] has run.
 *
 * `clonedVoiceId` is the stored id of the cloned voice; blank ids are treated as absent.
 */
object VoiceMode {
    private const val PREF = "nexcall_voice"
    private const val KEY = "use_cloned_voice"
    private const val KEY_VOICE_ID = "voice_id"

    @Volatile private var cached: Boolean = false
    @Volatile private var prefs: SharedPreferences? = null

    /**
     * Only the first call loads; later contexts are ignored, and the stored flag replaces any
     * value set beforehand.
     */
    fun ensure(context: Context) {
        if (prefs == null) {
            val p = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            prefs = p
            cached = p.getBoolean(KEY, false)
        }
    }

    /**
     * Before ensure runs, this returns the in-memory value only.
     */
    fun useCloned(): Boolean = prefs?.getBoolean(KEY, false) ?: cached

    fun setUseCloned(value: Boolean) {
        cached = value
        prefs?.edit()?.putBoolean(KEY, value)?.apply()
    }

    fun clonedVoiceId(): String? = prefs?.getString(KEY_VOICE_ID, null)?.takeIf { it.isNotBlank() }

    fun setClonedVoiceId(id: String?) {
        // Blank ids are stored as null, which removes the key.
        prefs?.edit()?.putString(KEY_VOICE_ID, id?.takeIf { it.isNotBlank() })?.apply()
    }
}
