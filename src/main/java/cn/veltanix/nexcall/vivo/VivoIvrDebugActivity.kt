package cn.veltanix.nexcall.vivo

import android.media.AudioFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import cn.veltanix.nexcall.data.BackendAiConversationEngine
import cn.veltanix.nexcall.data.SharedPreferencesBackendEndpointStore
import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.DomesticLicensedVendor
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

class VivoIvrDebugActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole screen is the VivoIvrDebugScreen composable.
        setContent {
            VivoIvrDebugScreen()
        }
    }
}

@Composable
fun VivoIvrDebugScreen() {
    val context = LocalContext.current.applicationContext
    // remember keeps one controller, placer and engine across recompositions. Callbacks registered
    // through the controller and the gateway built on it refer to the same instance.
    val controller = remember { VivoIvrController(context) }
    val placer = remember { TelecomDeviceCallPlacer(context) }
    val conversationEngine = remember {
        BackendAiConversationEngine(SharedPreferencesBackendEndpointStore(context))
    }
    val gateway = remember { VivoIvrTelephonyGateway(controller, placer, conversationEngine) }
    val scope = rememberCoroutineScope()
    // A single main-looper Handler is shared by every callback so that their log posts stay in one
    // queue.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val logs = remember { mutableStateListOf<String>() }
    val timeFormatter = remember { DateTimeFormatter.ofPattern("HH:mm:ss") }
    // Computed once on first composition. It is refreshed explicitly after each SDK action below,
    // because admin changes alter hasExpectedAdmin and the support flags.
    var snapshot by remember { mutableStateOf(controller.inspectSupport()) }
    var audioPath by remember { mutableStateOf("/sdcard/Download/nexcall_test_16k_mono.pcm") }
    var sampleRate by remember { mutableStateOf("16000") }
    var loop by remember { mutableStateOf(false) }
    var muteMic by remember { mutableStateOf(true) }
    var injectText by remember { mutableStateOf("您好，这里是 NexCall IVR 测试。") }

    var gwNumber by remember { mutableStateOf("") }
    var gwTask by remember { mutableStateOf("帮我确认下周三上午的会议时间。") }
    val gwSession = remember { mutableStateOf<AiCallSession?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "vivo Y600 Pro IVR Debug",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = "Variant-only tool for the custom ROM IVR call-mixing SDK.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        DebugSection("Capability") {
            Text(
                text = snapshot.toPrettyText(),
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The section column already spaces children 8dp apart. With this spacer, the
            // monospace text and the first button end up 26dp apart (8 + 10 + 8).
            Spacer(modifier = Modifier.height(10.dp))
            DebugButton("Refresh SDK capability") {
                snapshot = controller.inspectSupport()
                logs.append("inspectSupport -> ${snapshot.toCompactText()}", timeFormatter)
            }
            DebugButton("Set vivo admin") {
                val result = controller.setVivoAdmin()
                // Re-inspect after changing admin, so the Capability card shows the state the SDK
                // now reports.
                snapshot = controller.inspectSupport()
                logs.append("setVivoAdmin -> ${result.describe()}", timeFormatter)
            }
            DebugButton("Remove vivo admin") {
                val result = controller.removeVivoAdmin()
                snapshot = controller.inspectSupport()
                logs.append("removeVivoAdmin -> ${result.describe()}", timeFormatter)
            }
        }

        DebugSection("Callbacks") {
            DebugButton("Register IVR and DTMF callbacks") {
                val statusResult = controller.setStatusListener(
                    IvrStatusLogListener(mainHandler, logs, timeFormatter),
                )
                // DTMF events may fire off the main thread like the status callbacks, so they use
                // the same thread-aware logger.
                val dtmfResult = controller.setDtmfCallback { code, value ->
                    appendLogFromAnyThread(
                        mainHandler = mainHandler,
                        logs = logs,
                        timeFormatter = timeFormatter,
                        message = "DTMF code=$code value=$value",
                    )
                }
                // Both results are logged only after both registrations have run. The status
                // listener line always comes first.
                logs.append("setStatusListener -> ${statusResult.describe()}", timeFormatter)
                logs.append("setDtmfCallback -> ${dtmfResult.describe()}", timeFormatter)
            }
            DebugButton("Register AI callback") {
                val result = controller.setAiCallback(
                    AiCallbackLogListener(mainHandler, logs, timeFormatter),
                )
                logs.append("setAiCallback -> ${result.describe()}", timeFormatter)
            }
        }

        DebugSection("Audio file") {
            OutlinedTextField(
                value = audioPath,
                onValueChange = { audioPath = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("PCM file path") },
                singleLine = true,
            )
            OutlinedTextField(
                value = sampleRate,
                onValueChange = { input -> sampleRate = input.filter { it.isDigit() }.take(6) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Sample rate") },
                singleLine = true,
            )
            ToggleRow("Loop playback", loop) { loop = it }
            ToggleRow("Mute microphone while injecting", muteMic) { muteMic = it }
            DebugButton("Configure auto play") {
                // Path, format, loop and mute are read at click time, so edits made after a click
                // affect only the next call.
                controller.configureAutoPlay(
                    audioPath,
                    sampleRate.toAudioFormat(),
                    loop,
                    muteMic,
                ).also { result ->
                    logs.append("configureAutoPlay path=$audioPath -> ${result.describe()}", timeFormatter)
                }
            }
            DebugButton("Start realtime file play") {
                controller.startAudioFile(
                    audioPath,
                    sampleRate.toAudioFormat(),
                    loop,
                    muteMic,
                ).also { result ->
                    logs.append("startAudioFile path=$audioPath -> ${result.describe()}", timeFormatter)
                }
            }
            DebugButton("Set realtime PCM format") {
                controller.setRealtimeAudioFormat(sampleRate.toAudioFormat()).also { result ->
                    logs.append("setRealtimeAudioFormat sampleRate=$sampleRate -> ${result.describe()}", timeFormatter)
                }
            }
            DebugButton("Stop IVR inject") {
                controller.stopInject().also { result ->
                    logs.append("stopInject -> ${result.describe()}", timeFormatter)
                }
            }
        }

        DebugSection("AI text") {
            OutlinedTextField(
                value = injectText,
                onValueChange = { injectText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Text to inject") },
                minLines = 2,
            )
            DebugButton("Enable AI inject") {
                controller.setAiInjectEnabled(true).also { result ->
                    logs.append("setAiInjectEnabled(true) -> ${result.describe()}", timeFormatter)
                }
            }
            DebugButton("Inject text to call") {
                controller.injectText(injectText).also { result ->
                    logs.append("injectText -> ${result.describe()}", timeFormatter)
                }
            }
            DebugButton("Disable AI inject") {
                controller.setAiInjectEnabled(false).also { result ->
                    logs.append("setAiInjectEnabled(false) -> ${result.describe()}", timeFormatter)
                }
            }
        }

        DebugSection("Gateway Mode A (端到端)") {
            OutlinedTextField(
                value = gwNumber,
                onValueChange = { gwNumber = it.filter { c -> c.isDigit() || c == '+' } },
                label = { Text("被叫号码") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = gwTask,
                onValueChange = { gwTask = it },
                label = { Text("任务") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2,
            )
            DebugButton("Gateway: AI 外呼 (Mode A)") {
                val request = OutboundCallRequest(
                    Contact(
                        "gw",
                        "测试联系人",
                        gwNumber,
                        "",
                        "",
                    ),
                    gwTask,
                    DomesticLicensedVendor.AgoraConversationalAi,
                    true,
                    true,
                )
                scope.launch { runOutboundCall(gateway, request, gwSession, logs, timeFormatter, mainHandler) }
            }
            DebugButton("Gateway: 接管") {
                // Does nothing until a successful outbound call has stored a session.
                val s = gwSession.value ?: return@DebugButton
                scope.launch { takeOverCall(gateway, s, gwSession, logs, timeFormatter) }
            }
            DebugButton("Gateway: 结束") {
                // Does nothing until a successful outbound call has stored a session. After
                // endCall the stored session is still present, so the buttons stay active.
                val s = gwSession.value ?: return@DebugButton
                scope.launch { endGatewayCall(gateway, s, gwSession, logs, timeFormatter) }
            }
        }

        DebugSection("Logs") {
            // Shown only while the list is empty, including right after Clear logs.
            if (logs.isEmpty()) {
                Text(
                    text = "No logs yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // All retained lines, up to 120, are composed on each recomposition inside the
                // scrolling column.
                logs.forEach { line ->
                    Text(
                        text = line,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            TextButton(onClick = { logs.clear() }) {
                Text("Clear logs")
            }
        }
    }
}

// Newest entries first; the list is capped at 120 lines.
private fun SnapshotStateList<String>.append(
    message: String,
    timeFormatter: DateTimeFormatter,
) {
    // Index 0 is the newest line. The Logs section iterates in list order, so the latest entry
    // renders at the top.
    add(0, "${LocalTime.now().format(timeFormatter)} $message")
    // After one insert the size is at most 121, so this loop normally drops exactly the single
    // oldest line. The while form still trims fully if the list ever starts above the cap.
    while (size > 120) removeAt(lastIndex)
}

internal fun appendLog(
    logs: SnapshotStateList<String>,
    timeFormatter: DateTimeFormatter,
    message: String,
) = logs.append(message, timeFormatter)

internal fun appendLogFromAnyThread(
    mainHandler: Handler,
    logs: SnapshotStateList<String>,
    timeFormatter: DateTimeFormatter,
    message: String,
) {
    // SDK callbacks may arrive on a binder or SDK thread. SnapshotStateList writes are therefore
    // funnelled onto the main looper. When already on the main thread the entry is added at once
    // rather than posted, so it lands in order with the direct logs.append calls around it.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        logs.append(message, timeFormatter)
    } else {
        // Posted entries appear only after the main looper reaches them. A burst of callbacks
        // keeps its arrival order because they share one Handler queue.
        mainHandler.post { logs.append(message, timeFormatter) }
    }
}

/**
 * Blank or non-numeric text falls back to 16000. The Sample rate field keeps at most six digits,
 * so toIntOrNull never overflows. For example, "44100" gives 44100 and "" gives 16000.
 */
private fun String.toAudioFormat(): AudioFormat = VivoIvrController.pcm16MonoAudioFormat(
    toIntOrNull() ?: 16_000,
)

private fun <T> VivoIvrCallResult<T>.describe(): String {
    return if (isSuccess) {
        "success value=$value"
    } else {
        "error=$error"
    }
}

private fun VivoIvrSupportSnapshot.toPrettyText(): String {
    // trimIndent strips the shared leading indentation, so each field starts at column zero in the
    // monospace text. A null error prints as an empty value.
    return """
        sdkInfo=$sdkInfo
        romVersion=$romVersion
        suiteVersionCode=$suiteVersionCode
        vivoAdmin=$vivoAdmin
        hasExpectedAdmin=$hasExpectedAdmin
        supportsAutoPlay=$supportsAutoPlay
        supportsFilePlay=$supportsFilePlay
        supportsRealtimeInject=$supportsRealtimeInject
        supportsAiInject=$supportsAiInject
        error=${error.orEmpty()}
    """.trimIndent()
}

private fun VivoIvrSupportSnapshot.toCompactText(): String {
    // Single-line form for the log. It drops sdkInfo, romVersion and vivoAdmin, which the
    // Capability card already shows.
    return "suite=$suiteVersionCode admin=$hasExpectedAdmin auto=$supportsAutoPlay " +
        "file=$supportsFilePlay realtime=$supportsRealtimeInject ai=$supportsAiInject " +
        "error=${error.orEmpty()}"
}

/**
 * Card wrapper whose content runs in a ColumnScope with 8dp spacing below the title, so callers
 * get uniform gaps without their own Column.
 */
@Composable
private fun DebugSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            content()
        }
    }
}

@Composable
private fun DebugButton(
    text: String,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(text)
    }
}

/**
 * Label on the left and switch on the right, vertically centred. Toggling only reports the new
 * value; the caller owns the state.
 */
@Composable
private fun ToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
        )
    }
}
