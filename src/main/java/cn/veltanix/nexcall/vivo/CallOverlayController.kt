/*
 * Builds a floating window of a status line and four buttons over other apps, and keeps its views
 * in fields while it is shown. show, update and dismiss all post to the main looper, so they run
 * in call order on the main thread. show rebuilds the window, update only rewrites texts through
 * render, and dismiss removes the window. The view fields are non-null only while a window is
 * attached.
 */
package cn.veltanix.nexcall.vivo

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import cn.veltanix.nexcall.data.CallOverlayActions
import cn.veltanix.nexcall.domain.AiCallSession

/**
 * AI 通话悬浮窗：显示联系人与通话状态，四个按钮对应 [CallOverlayActions]
 * （接管、扬声器、麦克风、挂断）。需要悬浮窗权限，没有时只记日志。所有窗口操作在主线程执行。
 */
class CallOverlayController(context: Context) {

    /**
     * Application context, so the overlay does not hold on to the caller's context.
     */
    private val appContext = context.applicationContext
    /**
     * May be null, so every window call goes through a safe call.
     */
    private val windowManager = appContext.getSystemService(WindowManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var root: LinearLayout? = null
    private var statusText: TextView? = null
    private var takeOverButton: Button? = null
    private var speakerButton: Button? = null
    private var muteButton: Button? = null

    fun show(
        session: AiCallSession,
        isSpeakerOn: Boolean,
        isMuted: Boolean,
        isTakeover: Boolean,
        actions: CallOverlayActions,
    ) {
        mainHandler.post {
            // 再次 show 时以新的 actions 重建窗口
            removeWindow()
            // Checked after the old window is removed, so a show without permission still clears a
            // previous overlay.
            if (!Settings.canDrawOverlays(appContext)) {
                Log.w(TAG, "show: no overlay permission")
                return@post
            }
            fun button(onClick: () -> Unit) = Button(appContext).apply { setOnClickListener { onClick() } }
            val status = TextView(appContext).apply { setTextColor(0xFFFFFFFF.toInt()) }
            val takeOver = button(actions.onTakeOver)
            val speaker = button(actions.onToggleSpeaker)
            val mute = button(actions.onToggleMute)
            // Only the hang-up label is fixed; render sets the other three texts.
            val hangup = button(actions.onHangup).apply { text = "挂断" }
            val layout = LinearLayout(appContext).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xCC202124.toInt())
                setPadding(24, 24, 24, 24)
                addView(status)
                addView(takeOver)
                addView(speaker)
                addView(mute)
                addView(hangup)
            }
            // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and the gravity places
            // the window in the top-end corner.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.END }
            // A failed addView is logged and leaves the fields null, so later updates do nothing.
            val added = runCatching { windowManager?.addView(layout, params) }
                .onFailure { Log.w(TAG, "show: addView failed: ${it.message}") }
                .isSuccess
            if (!added) return@post
            root = layout
            statusText = status
            takeOverButton = takeOver
            speakerButton = speaker
            muteButton = mute
            render(session, isSpeakerOn, isMuted, isTakeover)
        }
    }

    /** 刷新已显示的悬浮窗；未显示时不做任何事。 */
    fun update(
        session: AiCallSession,
        isSpeakerOn: Boolean,
        isMuted: Boolean,
        isTakeover: Boolean,
    ) {
        // Because show also posts, an update issued right after show runs after the window exists.
        mainHandler.post { render(session, isSpeakerOn, isMuted, isTakeover) }
    }

    fun dismiss() {
        mainHandler.post { removeWindow() }
    }

    private fun render(session: AiCallSession, isSpeakerOn: Boolean, isMuted: Boolean, isTakeover: Boolean) {
        if (root == null) return
        statusText?.text = "${session.contact.name} · ${session.status.label}"
        // With isTakeover true the button offers handing back to the AI, otherwise taking over.
        takeOverButton?.text = if (isTakeover) "交回 AI" else "我亲自接管"
        speakerButton?.text = if (isSpeakerOn) "关闭扬声器" else "打开扬声器"
        muteButton?.text = if (isMuted) "打开麦克风" else "关闭麦克风"
    }

    private fun removeWindow() {
        // removeView errors are ignored, and the fields are cleared either way.
        root?.let { view -> runCatching { windowManager?.removeView(view) } }
        root = null
        statusText = null
        takeOverButton = null
        speakerButton = null
        muteButton = null
    }

    private companion object { const val TAG = "CallOverlay" }
}
