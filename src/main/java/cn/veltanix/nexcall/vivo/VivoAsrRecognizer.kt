/*
 * Push-to-talk speech recognition. start stores a text callback, initialises the vendor ASR engine
 * once, and starts a session. It then spawns a thread that records 16 kHz mono PCM16 from the mic
 * and streams each chunk into the engine. Results arrive through the AsrCallback, go through
 * parseAsrText and reach the stored callback. stop ends capture, waits briefly for the thread and
 * stops the session. release also destroys the engine and clears init state, so the next start
 * initialises again. Engine calls are wrapped so failures are logged or ignored, and a null
 * manager makes start a no-op.
 */
package cn.veltanix.nexcall.vivo

import android.content.ComponentName
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import cn.veltanix.nexcall.data.PushToTalkRecognizer
import com.vivo.enterprise.VivoEnterpriseFactory
import com.vivo.enterprise.asr.ASRManager
import com.vivo.enterprise.asr.AsrCallback

/**
 * vivo ASR 引擎："说"= 本地录音→ASRManager 流式送入→回调得文本。
 *
 * 接线：
 *  - ASRManager.isSupportASR / checkAndDownloadLocalModel / initASR / inputAudioData / startASR / stopASR / destroyASR
 *  - 回调 onResult(resType, resJson) 里取 JSON → data.onebest（或 data.var）；onStart/onStop/onError
 *  - 权限用 ComponentName(VivoDeviceAdminReceiver)
 *
 * 各步 try/catch 软失败。
 */
class VivoAsrRecognizer(context: Context) : PushToTalkRecognizer {

    private val appContext = context.applicationContext
    private val admin = ComponentName(appContext, VivoDeviceAdminReceiver::class.java)
    /**
     * If the factory throws, asr stays null, isAvailable returns false and start returns
     * immediately.
     */
    private val asr: ASRManager? = runCatching { VivoEnterpriseFactory.getASRManager() }.getOrNull()

    @Volatile private var onText: ((String) -> Unit)? = null
    /**
     * The capture thread reads this flag on every loop pass. Volatile makes the write in stop
     * visible so the loop ends.
     */
    @Volatile private var recording = false
    private var recordThread: Thread? = null
    /**
     * Set only after initASR returns without throwing, so a failed init is retried on the next
     * start.
     */
    private var inited = false

    override fun isAvailable(): Boolean =
        runCatching { asr?.isSupportASR(admin) == true }.getOrDefault(false)

    private val callback = object : AsrCallback {
        override fun onResult(resType: Int, resJson: String?) {
            // resType is not checked; any result whose text parses to null is dropped.
            val text = parseAsrText(resJson) ?: return
            onText?.invoke(text)
        }
        override fun onStart() { Log.i(TAG, "onStart") }
        override fun onStop() { Log.i(TAG, "onStop") }
        override fun onError(code: Int, message: String?) {
            Log.w(TAG, "onError code=$code msg=${message.orEmpty()}")
        }
    }

    private fun ensureInit() {
        val m = asr ?: run { Log.w(TAG, "ASRManager null"); return }
        if (inited) return
        runCatching {
            // Support is only logged here; the model check and init proceed even when it is false.
            val sup = runCatching { m.isSupportASR(admin) }.getOrDefault(false)
            Log.i(TAG, "ensureInit support=$sup")
            m.checkAndDownloadLocalModel(admin)
            m.initASR(admin, callback)
            inited = true
            Log.i(TAG, "initASR done")
        }.onFailure { Log.w(TAG, "asr init fail: ${it.message}") }
    }

    override fun start(onText: (String) -> Unit) {
        val m = asr ?: return
        this.onText = onText
        ensureInit()
        // The return value is only logged, and recording starts regardless.
        val ret = runCatching { m.startASR(admin) }.getOrNull()
        Log.i(TAG, "startASR ret=$ret")
        recording = true
        // 16kHz / 单声道 / PCM16 / MIC
        val rate = 16000
        recordThread = Thread {
            val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // rate / 5 is 3200 bytes, which is 1600 samples or 100 ms at 16 kHz PCM16 mono. For
            // example, minBuf 1280 gives 3200, and an error value (≤0) also gives 3200.
            val bufSize = if (minBuf > 0) maxOf(minBuf, rate / 5) else rate / 5 // 至少 ~100ms
            val rec = runCatching {
                AudioRecord(
                    MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufSize,
                )
            }.getOrNull() ?: return@Thread
            var total = 0
            runCatching {
                rec.startRecording()
                Log.i(TAG, "recorder started bufSize=$bufSize state=${rec.recordingState}")
                val buf = ByteArray(bufSize)
                while (recording) {
                    // read blocks until data is available and the flag is checked between reads.
                    // After stop, the loop therefore exits within about one buffer (~100 ms).
                    val n = rec.read(buf, 0, buf.size)
                    if (n > 0) {
                        total += n
                        // A short read is copied so the engine gets exactly n bytes. A full read
                        // passes the shared buffer, which the next read overwrites.
                        runCatching { m.inputAudioData(admin, if (n == buf.size) buf else buf.copyOf(n)) }
                    }
                }
            }.onFailure { Log.w(TAG, "capture fail: ${it.message}") }
            Log.i(TAG, "capture stopped, total fed=$total bytes")
            // stop and release run whether the loop ended normally or failed.
            runCatching { rec.stop() }
            runCatching { rec.release() }
        }.also { it.start() }
    }

    override fun stop() {
        recording = false
        // Waits up to 600 ms, then stopASR runs whether or not the thread has finished.
        runCatching { recordThread?.join(600) }
        recordThread = null
        runCatching { asr?.stopASR(admin) }
    }

    override fun release() {
        // Stopping first ends capture before the engine is destroyed.
        stop()
        runCatching { asr?.destroyASR(admin) }
        // Cleared so the next start runs initASR again on the destroyed engine.
        inited = false
        onText = null
    }

    private companion object { const val TAG = "NexCallAsr" }
}
