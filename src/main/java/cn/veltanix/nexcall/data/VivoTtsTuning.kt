/*
 * Stores vivo text-to-speech settings (voice index, rate, volume, pitch) in a private
 * SharedPreferences file and clamps each value when writing. ensure must run before settings
 * persist. Until then, getters return the defaults and setters silently do nothing.
 */
package cn.veltanix.nexcall.data

import android.content.Context
import android.content.SharedPreferences

/** vivo TTS 持久化设置。 */
object VivoTtsTuning {
    private const val PREF = "nexcall_vivo_tts"
    private const val KEY_SPEAKER = "speaker"
    private const val KEY_RATE = "rate"
    const val DEFAULT_VOLUME = 50
    private const val KEY_VOLUME = "volume"
    const val DEFAULT_PITCH = 100
    private const val KEY_PITCH = "pitch"

    val SPEAKERS = listOf(
        "默认", "小萌", "依格", "依文", "云野", "低音男", "佳子音",
        "解说女", "美芽音", "婉晴", "新闻男", "阳光男", "小明", "依格新闻", "小云",
    )

    const val RATE_MAX = 200
    const val LEVEL_MAX = 100
    const val DEFAULT_RATE = 100

    /**
     * Volatile makes a value set by ensure visible to other threads. Two threads racing through
     * ensure would both open the same preferences name.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    fun ensure(context: Context) {
        if (prefs == null) {
            // Uses the application context so the cached preferences do not hold on to an
            // activity.
            prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        }
    }

    fun speaker(): Int = prefs?.getInt(KEY_SPEAKER, 0) ?: 0

    fun setSpeaker(type: Int) {
        // Clamps to a valid index into SPEAKERS. With 15 names, setSpeaker(20) stores 14 and
        // setSpeaker(-3) stores 0.
        prefs?.edit()?.putInt(KEY_SPEAKER, type.coerceIn(0, SPEAKERS.lastIndex))?.apply()
    }

    fun rate(): Int = prefs?.getInt(KEY_RATE, DEFAULT_RATE) ?: DEFAULT_RATE

    fun setRate(value: Int) {
        // Stores 0 to 200, but callSpeechRate floors at 0.5, so every stored rate from 0 to 50
        // sounds the same.
        prefs?.edit()?.putInt(KEY_RATE, value.coerceIn(0, RATE_MAX))?.apply()
    }

    /** rate / 100，限制在 0.5–2.0。 */
    fun callSpeechRate(): Float = (rate() / 100f).coerceIn(0.5f, 2f)

    /**
     * Volume and pitch share the 0 to 100 range set by LEVEL_MAX. For example, setPitch(150)
     * stores 100.
     */
    fun volume(): Int = prefs?.getInt(KEY_VOLUME, DEFAULT_VOLUME) ?: DEFAULT_VOLUME

    fun setVolume(value: Int) {
        prefs?.edit()?.putInt(KEY_VOLUME, value.coerceIn(0, LEVEL_MAX))?.apply()
    }

    fun pitch(): Int = prefs?.getInt(KEY_PITCH, DEFAULT_PITCH) ?: DEFAULT_PITCH

    fun setPitch(value: Int) {
        prefs?.edit()?.putInt(KEY_PITCH, value.coerceIn(0, LEVEL_MAX))?.apply()
    }
}
