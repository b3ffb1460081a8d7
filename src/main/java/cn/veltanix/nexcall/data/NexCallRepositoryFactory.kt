/*
 * Builds the repository the app runs on. It first calls the ensure steps for voice, TTS and record
 * modes and restarts incoming AI answering, then always creates the backend repository and probes
 * the vivo IVR controller. Only when the probe passes does it wrap the backend in a vivo
 * repository whose gateway combines the IVR controller, the device dialer, and backend AI
 * conversation and voice synthesis. Otherwise it returns the plain backend.
 */
package cn.veltanix.nexcall.data

import android.content.Context
import cn.veltanix.nexcall.vivo.CallOverlayController
import cn.veltanix.nexcall.vivo.TelecomDeviceCallPlacer
import cn.veltanix.nexcall.vivo.VivoAsrRecognizer
import cn.veltanix.nexcall.vivo.VivoIvrController
import cn.veltanix.nexcall.vivo.VivoIvrTelephonyGateway

/**
 * 数据源注入点：vivo IVR 能力可用时走 vivo 桥接，否则使用后端仓库。
 */
object NexCallRepositoryFactory {
    /**
     * The token provider defaults to one that returns null. The same provider is shared by the
     * backend repository, the conversation engine and the voice synthesizer.
     */
    fun create(
        appContext: Context,
        endpointStore: BackendEndpointStore,
        tokenProvider: () -> String? = { null },
    ): NexCallRepository {
        VoiceMode.ensure(appContext)
        VivoTtsTuning.ensure(appContext)
        CallRecordMode.ensure(appContext)
        // 进程启动时按设置重启来电 AI 应答。
        IncomingAiAnswerLauncher.restartIfEnabled(appContext)
        val backend = BackendNexCallRepository(endpointStore = endpointStore, tokenProvider = tokenProvider)
        val ivr = VivoIvrController(appContext)
        val support = ivr.inspectSupport()
        // 需具备预期的管理员身份、探测无错误，且支持任一种注入方式。
        val vivoUsable = support.hasExpectedAdmin &&
            support.error == null &&
            (support.supportsAiInject || support.supportsRealtimeInject)
        return if (vivoUsable) {
            // Permissions are granted to this app's own package, and only on the vivo path.
            ivr.tryGrantSelfPermissions(appContext.packageName)
            VivoNexCallRepository(
                gateway = VivoIvrTelephonyGateway(
                    controller = ivr,
                    dialer = TelecomDeviceCallPlacer(appContext),
                    conversationEngine = BackendAiConversationEngine(endpointStore, tokenProvider),
                    voiceSynthesizer = BackendVoiceSynthesizer(endpointStore, tokenProvider),
                ),
                dataDelegate = backend,
                recognizer = VivoAsrRecognizer(appContext),
                overlay = CallOverlayController(appContext),
            )
        } else {
            // Reached when the expected admin is missing, the probe reported an error, or neither
            // injection mode is supported.
            backend
        }
    }
}
