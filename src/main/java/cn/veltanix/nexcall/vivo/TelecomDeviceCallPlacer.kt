/*
 * Places calls by handing the number to the system dialer with ACTION_CALL, and shows a
 * high-importance ongoing call notification whose tap and full-screen intent reopen this app's
 * launch activity. Hanging up goes through TelecomManager only on API 28+ with ANSWER_PHONE_CALLS
 * granted; otherwise it returns quietly. One channel and one fixed id are shared, so showing again
 * replaces the notification and dismiss removes it. placeCall and endCall suspend and switch to
 * the main dispatcher, while endCallNow runs on the caller's thread and logs the outcome.
 */
package cn.veltanix.nexcall.vivo

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 经系统拨号器亲自拨号 + 通知栏“回 NexCall 接管/挂断”。
 *
 * 挂断仅在 SDK≥28 且持有 ANSWER_PHONE_CALLS 时经 TelecomManager 执行；tel: 拨号不限 SDK。
 */
class TelecomDeviceCallPlacer(
    private val context: Context,
) : DeviceCallPlacer {

    override suspend fun placeCall(e164: String) = withContext(Dispatchers.Main) {
        // 经系统拨号器拨出（需 CALL_PHONE）
        val intent = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", e164, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // NEW_TASK is set because the context may not be an Activity. If CALL_PHONE is missing,
        // the SecurityException is not caught here and reaches the caller.
        context.startActivity(intent)
    }

    override fun showOngoingCallNotification(number: String) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel with an existing id does nothing, so calling this on every show is
        // harmless. Later calls do not change the importance the channel was first created with.
        nm.createNotificationChannel(
            NotificationChannel(MANUAL_CHANNEL, "亲自拨打", NotificationManager.IMPORTANCE_HIGH)
        )
        // 点通知回到本 App 的启动 Activity
        val root = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            // If the package has no launch intent, an empty Intent is used instead. SINGLE_TOP
            // with REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
            // one.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
        } ?: Intent()
        // Request code 0 with UPDATE_CURRENT reuses the same PendingIntent on each show. IMMUTABLE
        // is required from API 31.
        val pi = PendingIntent.getActivity(
            context, 0, root,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = Notification.Builder(context, MANUAL_CHANNEL)
            .setContentTitle("亲自拨打中")
            .setContentText("点此回 NexCall 接管转 AI 或挂断 · $number")
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(pi)
            // 锁屏/息屏：全屏 intent
            .setFullScreenIntent(pi, true)
            .build()
        // The fixed id means repeated shows replace the one notification, and dismiss cancels it
        // by the same id.
        nm.notify(MANUAL_NOTIF_ID, n)
    }

    override fun dismissOngoingCallNotification() {
        context.getSystemService(NotificationManager::class.java)?.cancel(MANUAL_NOTIF_ID)
    }

    override fun endCallNow() {
        // TelecomManager.endCall only exists from API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w("CallOverlay", "endCallNow: no ANSWER_PHONE_CALLS"); return
        }
        // Any exception is captured, so the log shows Success(true/false), Success(null) when the
        // service is absent, or Failure.
        val ok = runCatching {
            val tm = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            tm?.endCall()
        }
        Log.i("CallOverlay", "endCallNow telecom result=$ok")
    }

    /**
     * Same guards as endCallNow, but it runs on the main dispatcher and discards the outcome.
     */
    override suspend fun endCall(): Unit = withContext(Dispatchers.Main) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return@withContext
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS)
            != PackageManager.PERMISSION_GRANTED
        ) return@withContext
        runCatching {
            val tm = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            tm?.endCall() // SDK 28+
        }
    }

    private companion object {
        const val MANUAL_CHANNEL = "nexcall_manual_call"
        const val MANUAL_NOTIF_ID = 0x1006
    }
}
