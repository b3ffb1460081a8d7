/*
 * Keeps one on/off flag in private shared preferences. Call ensure first: until then enabled
 * returns false and setEnabled does nothing.
 */
package cn.veltanix.nexcall.data

import android.content.Context
import android.content.SharedPreferences

/** 通话记录开关 */
object CallRecordMode {
    private const val PREF = "nexcall_call_record"
    private const val KEY = "enabled"

    @Volatile
    private var prefs: SharedPreferences? = null

    /**
     * Only the first call's context is used, and only its application context, so later calls keep
     * the cached preferences.
     */
    fun ensure(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        }
    }

    fun enabled(): Boolean = prefs?.getBoolean(KEY, false) ?: false

    fun setEnabled(value: Boolean) {
        prefs?.edit()?.putBoolean(KEY, value)?.apply()
    }
}
