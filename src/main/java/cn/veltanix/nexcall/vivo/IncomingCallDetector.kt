/*
 * Watches the phone's call state and can accept a ringing call. start registers either a
 * TelephonyCallback (API 31 and up) or a PhoneStateListener (older) and keeps it in a field so
 * that stop can unregister it. answer does not depend on listening.
 */
package cn.veltanix.nexcall.vivo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor

/**
 * 来电响铃检测（TelephonyManager）与接听（TelecomManager.acceptRingingCall）。
 * 监听需 READ_PHONE_STATE，接听需 ANSWER_PHONE_CALLS；缺权限时只记日志。
 */
class IncomingCallDetector(context: Context) {

    private val appContext = context.applicationContext
    private val telephony = appContext.getSystemService(TelephonyManager::class.java)
    /**
     * At most one of callback and listener is set, depending on API level.
     */
    private var callback: TelephonyCallback? = null
    private var listener: PhoneStateListener? = null

    /** 每次进入响铃状态时在 [executor] 上调用 [onRinging]。 */
    fun start(executor: Executor, onRinging: () -> Unit) {
        // Clears any earlier registration, so a repeated start never leaves two listeners.
        stop()
        // Registration errors, such as a missing permission, are logged and leave both fields
        // null.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cb = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) {
                        // Only the RINGING state triggers; idle and off-hook changes are ignored.
                        if (state == TelephonyManager.CALL_STATE_RINGING) onRinging()
                    }
                }
                telephony?.registerTelephonyCallback(executor, cb)
                callback = cb
            } else {
                @Suppress("DEPRECATION")
                val l = object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                        // The older listener is not given the executor, so it forwards to it by
                        // hand.
                        if (state == TelephonyManager.CALL_STATE_RINGING) executor.execute(onRinging)
                    }
                }
                @Suppress("DEPRECATION")
                telephony?.listen(l, PhoneStateListener.LISTEN_CALL_STATE)
                listener = l
            }
        }.onFailure { Log.w(TAG, "register call state listener failed: ${it.message}") }
    }

    /** 接听正在响铃的来电；无权限或系统不支持时返回 false。 */
    fun answer(): Boolean {
        // acceptRingingCall needs API 26, so older devices get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ANSWER_PHONE_CALLS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "answer: no ANSWER_PHONE_CALLS"); return false
        }
        // True means the request was sent, not that a call was ringing or got answered.
        val telecom = appContext.getSystemService(TelecomManager::class.java) ?: return false
        @Suppress("DEPRECATION")
        telecom.acceptRingingCall()
        return true
    }

    /**
     * Unregister failures are ignored and the fields are cleared either way; stop does nothing
     * when neither field is set.
     */
    fun stop() {
        val cb = callback
        if (cb != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) runCatching { telephony?.unregisterTelephonyCallback(cb) }
        callback = null
        val l = listener
        @Suppress("DEPRECATION")
        if (l != null) runCatching { telephony?.listen(l, PhoneStateListener.LISTEN_NONE) }
        listener = null
    }

    private companion object { const val TAG = "IncomingCall" }
}
