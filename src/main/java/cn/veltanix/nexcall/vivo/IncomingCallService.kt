/*
 * Runs as a foreground service that answers incoming calls with an AI agent and saves the finished
 * conversation as a call record. The detector reports rings on the main thread, and onIncomingRing
 * then answers the call through the gateway (or the detector as a fallback), silences call audio,
 * starts an AI session and observes its updates into the overlay. When the observe flow completes
 * for any reason, finishCall restores audio, releases the busy flag and persists the transcript.
 * Overlay buttons change the shared volatile flags speakerOn, micMuted and takenOver, apply them
 * to callAudio and refresh the overlay from currentSession.
 */
package cn.veltanix.nexcall.vivo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import cn.veltanix.nexcall.data.AndroidCallAudioController
import cn.veltanix.nexcall.data.BackendAiConversationEngine
import cn.veltanix.nexcall.data.BackendNexCallRepository
import cn.veltanix.nexcall.data.BackendVoiceSynthesizer
import cn.veltanix.nexcall.data.CallOverlayActions
import cn.veltanix.nexcall.data.CallRecordMode
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.data.SharedPreferencesAuthTokenStore
import cn.veltanix.nexcall.data.SharedPreferencesBackendEndpointStore
import cn.veltanix.nexcall.data.VivoTtsTuning
import cn.veltanix.nexcall.data.VoiceMode
import cn.veltanix.nexcall.domain.AiCallSession

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class IncomingCallService : Service() {

    /**
     * Set in onCreate and cleared in onDestroy; onIncomingRing reads it with ?. so a null detector
     * counts as an unanswered call.
     */
    private var detector: IncomingCallDetector? = null

    /**
     * SupervisorJob keeps one failing child, such as a persist launch, from cancelling the others.
     * Main dispatch keeps overlay and audio calls on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Allows one call at a time: claimed in onIncomingRing, released when answering fails or in
     * finishCall.
     */
    private val busy = AtomicBoolean(false)

    // 来电回调统一投递到主线程 looper
    private val uiExecutor = Executor {
        // Each callback posts through a new Handler bound to the main looper, so detector
        // callbacks never run on the detector's own thread.
        Handler(Looper.getMainLooper()).post(it)
    }
    // 通话音频控制：接通即静音，收尾时恢复
    private val callAudio by lazy { AndroidCallAudioController(applicationContext) }
    // 代接通话悬浮球：接通即显示，收尾时 dismiss
    private val overlay by lazy { CallOverlayController(applicationContext) }
    private val endpointStore by lazy { SharedPreferencesBackendEndpointStore(applicationContext) }
    /**
     * The token is read through a lambda instead of being captured once, so the repository can
     * pick up a token stored after creation.
     */
    private val recordStore: NexCallRepository by lazy {
        val authStore = SharedPreferencesAuthTokenStore(applicationContext)
        BackendNexCallRepository(
            endpointStore = endpointStore,
            tokenProvider = { authStore.token() },
        )
    }
    /**
     * Holds the latest session snapshot: set on start and on every observe emission, then taken
     * and cleared by finishCall.
     */
    private val currentSession = AtomicReference<AiCallSession?>(null)
    @Volatile private var micMuted = true
    /**
     * The three ensure calls run only once, on first access to gateway, before the controller and
     * gateway are built.
     */
    private val gateway by lazy {
        VoiceMode.ensure(applicationContext)
        VivoTtsTuning.ensure(applicationContext)
        CallRecordMode.ensure(applicationContext)
        val controller = VivoIvrController(applicationContext)
        VivoIvrTelephonyGateway(
            controller = controller,
            dialer = TelecomDeviceCallPlacer(applicationContext),
            conversationEngine = BackendAiConversationEngine(endpointStore),
            voiceSynthesizer = BackendVoiceSynthesizer(endpointStore),
        )
    }

    override fun onCreate() {
        super.onCreate()
        startForegroundNotification()
        detector = IncomingCallDetector(applicationContext).also { d ->
            d.start(uiExecutor) { onIncomingRing() }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, so ring detection
     * resumes.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    /** 收到来电响铃：接通 → AI 应答 → 结束后转写落库。 */
    private fun onIncomingRing() {
        // If a ring arrives while busy is true, compareAndSet fails and the ring is ignored.
        if (!busy.compareAndSet(false, true)) return // 已在处理一通（防短时间双触发）
        scope.launch {
            // 先由 gateway 接听，失败再退回 detector 接听
            var answered = try { gateway.answerIncoming() } catch (e: Throwable) { false }
            if (!answered) answered = try { detector?.answer() ?: false } catch (e: Throwable) { false }
            if (!answered) { busy.set(false); return@launch }
            // 接通后静音通话音频并关麦，收尾时恢复
            micMuted = true; speakerOn = false; takenOver = false
            callAudio.setCallSilenced(true)
            callAudio.setMicrophoneMuted(true)
            // 延时重申静音
            scope.launch { for (d in longArrayOf(800, 2000)) { delay(d); if (micMuted && busy.get()) callAudio.setMicrophoneMuted(true) } }
            // 启动 AI 代接 session；任一步失败即收尾
            try {
                // If this throws, currentSession is still null, so the catch below runs finishCall
                // without persisting anything.
                val session = gateway.startIncomingAiAnswer("")
                currentSession.set(session)
                overlay.show(session, speakerOn, micMuted, takenOver, overlayActions())
                // 每轮更新刷新悬浮球；flow 结束即收尾落库并释放 busy
                observeJob = gateway.observe(session)
                    .onEach { s -> currentSession.set(s); overlay.update(s, speakerOn, micMuted, takenOver) }
                    .onCompletion { finishCall() }
                    // observe 的异常在此记录后丢弃，onCompletion 已先完成收尾
                    .catch { e -> Log.w("IncomingCall", "observe flow error (已收尾，不拖垮下一通)", e) }
                    .launchIn(scope)
            } catch (e: Throwable) {
                finishCall()
            }
        }
    }

    // 按钮动作（写状态 + 推悬浮球刷新）。
    @Volatile private var speakerOn = false
    @Volatile private var takenOver = false
    // 当前代接通话的 observe；挂断时取消，onCompletion 随即收尾
    private var observeJob: Job? = null
    private fun overlayActions() = CallOverlayActions(
        onHangup = { scope.launch { currentSession.get()?.let { try { gateway.endCall(it) } catch (_: Throwable) { } }; observeJob?.cancel() } },
        onTakeOver = { setTakenOver(!takenOver) },
        onToggleSpeaker = { speakerOn = !speakerOn; callAudio.setCallSilenced(!speakerOn); callAudio.setSpeakerphone(speakerOn); pushOverlay() },
        onToggleMute = { micMuted = !micMuted; callAudio.setMicrophoneMuted(micMuted); pushOverlay() },
    )

    /** 切换「我亲自接管」：开=开麦并切扬声器；关=关麦并静音通话音频。 */
    private fun setTakenOver(on: Boolean) {
        // On turns on both the mic and the speaker. Off mutes the mic and silences the call but
        // does not call setSpeakerphone(false).
        takenOver = on
        if (on) { micMuted = false; speakerOn = true; callAudio.setCallSilenced(false); callAudio.setSpeakerphone(true) }
        else { micMuted = true; speakerOn = false; callAudio.setCallSilenced(true) }
        callAudio.setMicrophoneMuted(micMuted)
        pushOverlay()
    }

    /**
     * After finishCall clears the session, button presses change the flags but do not update the
     * overlay.
     */
    private fun pushOverlay() { val s = currentSession.get(); if (s != null) overlay.update(s, speakerOn, micMuted, takenOver) }

    private fun finishCall() {
        // 取出并置空 session，再落库
        val finished = currentSession.getAndSet(null)
        overlay.dismiss()
        try { callAudio.setCallSilenced(false) } catch (_: Throwable) { }
        // 恢复麦克风
        try { callAudio.setMicrophoneMuted(false) } catch (_: Throwable) { }
        // busy is released before the upload starts, so the next ring can be handled while the
        // record is still saving.
        busy.set(false)
        if (finished != null) persistIncomingRecord(finished)
    }

    /**
     * 被代接通话结束 → 落库为通话记录（tags 追加「代接」）。转写为空则不落库。
     * 失败只记日志。
     */
    private fun persistIncomingRecord(session: AiCallSession) {
        // A session with no transcript lines is dropped without contacting the repository.
        if (session.transcript.isEmpty()) {
            Log.w("IncomingCall", "代接记录跳过：转写为空 session=${session.id}")
            return
        }
        scope.launch {
            try {
                val record = recordStore.recordFromSession(session)
                // The copied record keeps its existing tags and adds one more before it is stored.
                recordStore.persistRecord(record.copy(tags = record.tags + "代接"))
                Log.i("IncomingCall", "代接记录已落库 id=record-${session.id} 转写${session.transcript.size}句")
            } catch (t: Throwable) {
                Log.w("IncomingCall", "代接记录落库失败", t)
            }
        }
    }

    override fun onDestroy() {
        detector?.stop(); detector = null
        overlay.dismiss()
        try { callAudio.setCallSilenced(false) } catch (_: Throwable) { }
        try { callAudio.setMicrophoneMuted(false) } catch (_: Throwable) { }
        // Cancelling the scope also cancels any observe flow or persist launch still running.
        scope.cancel()
        super.onDestroy()
    }

    private fun startForegroundNotification() {
        val channelId = "nexcall_incoming_ai"
        val mgr = getSystemService(NotificationManager::class.java)
        mgr?.createNotificationChannel(NotificationChannel(channelId, "AI 代接", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, channelId)
            .setContentTitle("NexCall AI 代接运行中")
            .setContentText("有来电时由 AI 代接")
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ 的 startForeground 需带 foregroundServiceType（phoneCall）
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
    }

    /**
     * The same ID is used for the foreground notification in both startForeground branches.
     */
    private companion object { const val NOTIFICATION_ID = 4101 }

}
