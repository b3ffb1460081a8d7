/*
 * Persists the incoming-call AI answer switch in private preferences and starts or stops the
 * foreground call service to match it. setRunning writes the flag before touching the service, so
 * restartIfEnabled can later bring the service back from the stored flag alone.
 */
package cn.veltanix.nexcall.data

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import cn.veltanix.nexcall.vivo.IncomingCallService

/** 启动/停止来电 AI 接听服务，并记录开关状态。 */
object IncomingAiAnswerLauncher {
    private const val PREF = "nexcall_incoming"
    private const val KEY = "enabled"

    fun isSupported(): Boolean = true

    fun permissions(): Array<String> = arrayOf(
        Manifest.permission.ANSWER_PHONE_CALLS,
        Manifest.permission.READ_PHONE_STATE,
    )

    /**
     * Reflects the stored switch, defaulting to false, not whether the service is actually alive.
     */
    fun isRunning(context: Context): Boolean = prefs(context).getBoolean(KEY, false)

    fun setRunning(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY, enabled).apply()
        if (enabled) startService(context) else stopService(context)
    }

    fun restartIfEnabled(context: Context) {
        if (isRunning(context)) startService(context)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun startService(context: Context) {
        val app = context.applicationContext
        // Android requires a service started this way to call startForeground promptly.
        app.startForegroundService(Intent(app, IncomingCallService::class.java))
    }

    private fun stopService(context: Context) {
        context.applicationContext.stopService(
            Intent(context.applicationContext, IncomingCallService::class.java),
        )
    }
}
