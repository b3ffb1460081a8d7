/*
 * Builds the settings tab as one scrolling Compose list that only renders what it is given and
 * forwards taps. Every navigation, login, scan and backend-address action leaves through the
 * callbacks SettingsScreen receives, and SettingsScreen itself holds no state. Groups are flat
 * SettingsGroup panels separated by fixed spacers, and rows inside a group are split by
 * NexSettingsDivider. The two switch rows are different: they keep their own remembered state and
 * call CallRecordMode and IncomingAiAnswerLauncher directly instead of going through callbacks.
 * Turning on incoming AI answering goes through toggleIncomingAiAnswer, which either starts it at
 * once or requests the missing runtime permissions and lets the launcher's result decide.
 */
package cn.veltanix.nexcall.ui.main

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.data.CallRecordMode
import cn.veltanix.nexcall.data.IncomingAiAnswerLauncher
import cn.veltanix.nexcall.domain.CallPreferences
import cn.veltanix.nexcall.domain.SubscriptionUsage
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexBorder
import cn.veltanix.nexcall.theme.NexMuted2
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSettingsBg
import cn.veltanix.nexcall.theme.NexSettingsHeaderBg
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors

// 设置页：分组列表。
// - 顶部头部：右上角扫码按钮；
// - 资料卡（头像、名称、企业名、右箭头）；
// - 套餐/话术模板；
// - 偏好/AI 接管号码/音色/授权企微（支持时附带 AI 代接来电与通话录音）；
// - 帮助与反馈/关于 AI 通话；
// - showBackendEndpointSettings 时额外展示后端地址配置。
@Composable
fun SettingsScreen(
  accountName: String,
  accountCompanyName: String,
  accountAvatarPath: String?,
  isLoggedIn: Boolean,
  preferences: CallPreferences,
  usage: SubscriptionUsage,
  backendHttpBaseUrl: String,
  backendWsBaseUrl: String,
  savedBackendHttpBaseUrl: String,
  savedBackendWsBaseUrl: String,
  backendEndpointDirty: Boolean,
  showBackendEndpointSettings: Boolean,
  onLogout: () -> Unit,
  onLogin: () -> Unit,
  onOpenProfile: () -> Unit,
  onOpenPlan: () -> Unit,
  onOpenScriptTemplates: () -> Unit,
  onOpenPreferences: () -> Unit,
  onOpenVoice: () -> Unit,
  onOpenAiTakeoverNumbers: () -> Unit,
  onOpenWecomAuth: () -> Unit,
  onOpenHelpFeedback: () -> Unit,
  onOpenAboutAiCall: () -> Unit,
  onOpenVoicePicker: () -> Unit,
  onOpenPcLoginScanner: () -> Unit,
  onUpdateBackendHttp: (String) -> Unit,
  onUpdateBackendWs: (String) -> Unit,
  onSaveBackendEndpoint: () -> Unit,
  onResetBackendEndpoint: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Content padding and item spacing are both zero so the panels sit flush. Every vertical gap
  // comes from an explicit Spacer item, so each gap can be changed without affecting the others.
  LazyColumn(
    modifier = modifier
      .fillMaxSize()
      .background(NexSettingsBg),
    contentPadding = PaddingValues(0.dp),
    verticalArrangement = Arrangement.spacedBy(0.dp),
  ) {
    item {
      SettingsHeader(
        onOpenPcLoginScanner = onOpenPcLoginScanner,
      )
    }
    item {
      // The same card serves both states, and the click target is chosen here rather than inside
      // ProfileCard. When logged in, a tap opens the profile; otherwise it starts login.
      ProfileCard(
        name = accountName,
        companyName = accountCompanyName,
        avatarPath = accountAvatarPath,
        isLoggedIn = isLoggedIn,
        onClick = if (isLoggedIn) onOpenProfile else onLogin,
      )
    }

    item { Spacer(Modifier.height(NexSpace.s8)) }

    item {
      SettingsGroup {
        SettingsRow(
          icon = Icons.Default.CreditCard,
          label = "套餐",
          value = "20元/月 · 50分钟 AI 通话",
          onClick = onOpenPlan,
          iconBg = Color(0xFFFFB400),
          iconTint = NexPanel,
        )
        NexSettingsDivider()
        SettingsRow(
          icon = Icons.Default.Description,
          label = "话术模板",
          value = "自定义话术模板、企业话术模板",
          onClick = onOpenScriptTemplates,
          iconBg = Color(0xFF00B3A4),
          iconTint = NexPanel,
        )
      }
    }

    item { Spacer(Modifier.height(NexSpace.s8)) }

    item {
      SettingsGroup {
        SettingsRow(
          icon = Icons.Default.Tune,
          label = "偏好",
          value = "",
          onClick = onOpenPreferences,
          iconBg = Color(0xFF3F7DFF),
          iconTint = NexPanel,
        )
        NexSettingsDivider()
        SettingsRow(
          icon = Icons.Default.SimCard,
          label = "AI 接管号码",
          value = "",
          onClick = onOpenAiTakeoverNumbers,
          iconBg = Color(0xFFFF7A45),
          iconTint = NexPanel,
        )
        NexSettingsDivider()
        // The value text follows preferences.useClonedVoice: true shows the cloned-owner label and
        // false shows the default label. It is recomputed whenever a new preferences object is
        // passed in.
        SettingsRow(
          icon = Icons.Default.Mic,
          label = "音色",
          value = if (preferences.useClonedVoice) "机主克隆" else "默认",
          onClick = onOpenVoice,
          iconBg = NexGreen,
          iconTint = NexPanel,
        )
        NexSettingsDivider()
        SettingsRow(
          icon = Icons.Default.Business,
          label = "授权企微",
          value = "JSAPI添加",
          onClick = onOpenWecomAuth,
          iconBg = Color(0xFF168C5A),
          iconTint = NexPanel,
        )
        // AI 代接来电与通话录音仅在支持的设备上展示。
        if (IncomingAiAnswerLauncher.isSupported()) {
          // Each optional row adds its own leading divider. When the support check fails, the
          // group therefore ends right after the WeCom row with no stray line at the bottom.
          NexSettingsDivider()
          IncomingAiAnswerRow()
          // 通话录音（存证）。
          NexSettingsDivider()
          CallRecordRow()
        }
      }
    }

    item { Spacer(Modifier.height(NexSpace.s8)) }

    item {
      SettingsGroup {
        SettingsRow(
          icon = Icons.AutoMirrored.Filled.HelpOutline,
          label = "帮助与反馈",
          value = "",
          onClick = onOpenHelpFeedback,
          iconBg = Color(0xFF6C7A89),
          iconTint = NexPanel,
        )
        NexSettingsDivider()
        SettingsRow(
          icon = Icons.Default.Info,
          label = "关于AI通话",
          value = "",
          onClick = onOpenAboutAiCall,
          iconBg = Color(0xFF8E68FF),
          iconTint = NexPanel,
        )
      }
    }

    // The spacer and the section are both emitted only when the flag is set, so hiding the section
    // leaves no extra gap before the bottom spacer.
    if (showBackendEndpointSettings) {
      item { Spacer(Modifier.height(NexSpace.s8)) }
      item {
        BackendEndpointSection(
          httpBaseUrl = backendHttpBaseUrl,
          wsBaseUrl = backendWsBaseUrl,
          isDirty = backendEndpointDirty,
          onUpdateHttp = onUpdateBackendHttp,
          onUpdateWs = onUpdateBackendWs,
          onSave = onSaveBackendEndpoint,
          onReset = onResetBackendEndpoint,
        )
      }
    }

    // This trailing spacer is always present, so the last visible group never touches the end of
    // the scrollable area.
    item { Spacer(Modifier.height(NexSpace.s24)) }
  }
}

// 头部：右侧放「扫码授权」入口。
@Composable
private fun SettingsHeader(
  onOpenPcLoginScanner: () -> Unit,
) {
  Surface(
    modifier = Modifier.fillMaxWidth(),
    color = NexSettingsHeaderBg,
  ) {
    // The header height is fixed at 56.dp regardless of content. The scan button is the only
    // control in it.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(56.dp)
        .padding(horizontal = NexSpace.s8),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      // 左侧留空，把扫码按钮推到最右。
      Spacer(Modifier.weight(1f))
      IconButton(
        onClick = onOpenPcLoginScanner,
        modifier = Modifier.size(40.dp),
      ) {
        Icon(
          imageVector = Icons.Default.QrCodeScanner,
          contentDescription = "扫码授权",
          tint = NexText,
        )
      }
    }
  }
}

// 资料卡：头像 + 名称 + 企业名，整卡可点击。
@Composable
private fun ProfileCard(
  name: String,
  companyName: String,
  avatarPath: String?,
  isLoggedIn: Boolean,
  onClick: () -> Unit,
) {
  // The clickable modifier is on the full-width Surface, so taps on the blank area around the text
  // and on the arrow also trigger onClick.
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick),
    color = NexSettingsBg,
  ) {
    Row(
      modifier = Modifier
        .padding(horizontal = NexSpace.s24, vertical = NexSpace.s12),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      if (isLoggedIn) {
        // Both avatar branches use size 48, so the text column starts at the same position whether
        // or not the user is logged in.
        AccountAvatar(name, avatarPath, 48)
      } else {
        LoggedOutAvatar(size = 48)
      }
      Spacer(Modifier.width(14.dp))
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The name is trimmed before ifBlank, so a name of only spaces shows the placeholder: "  "
        // trims to "" and then becomes "无". The colour check uses isNotBlank on the untrimmed
        // name, which gives the same answer, so the placeholder is drawn in the muted colour.
        Text(
          text = if (isLoggedIn) name.trim().ifBlank { "无" } else "点击登录",
          color = if (isLoggedIn && name.isNotBlank()) NexText else NexMuted2,
          fontSize = 20.sp,
          fontWeight = FontWeight.Medium,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(3.dp))
        // The company line follows the same trim-then-placeholder rule when logged in. When logged
        // out it shows a fixed hint instead of the company name.
        Text(
          text = if (isLoggedIn) companyName.trim().ifBlank { "无" } else "登录后同步企业账号",
          color = NexMuted2,
          fontSize = 13.sp,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
      Text("›", color = Color(0xFFC7C7CC), fontSize = 22.sp)
    }
  }
}

// 未登录占位头像：浅灰底 + 人物图标。
@Composable
private fun LoggedOutAvatar(size: Int) {
  // The corner radius is a third of the size (integer division) and the icon is 54 percent of it.
  // For size 48 that gives 16.dp corners and a 25.92.dp icon; for size 50 the corners would still
  // be 16.dp.
  Surface(
    modifier = Modifier.size(size.dp),
    shape = RoundedCornerShape((size / 3).dp),
    color = Color(0xFFE5E5EA),
  ) {
    Box(contentAlignment = Alignment.Center) {
      Icon(
        imageVector = Icons.Default.Person,
        contentDescription = null,
        modifier = Modifier.size((size * 0.54).dp),
        tint = Color(0xFF8E8E93),
      )
    }
  }
}

// 分组外壳：无圆角的矩形卡片，列表行靠内部分割线区分。
@Composable
private fun SettingsGroup(
  content: @Composable () -> Unit,
) {
  // The shape is square at 0.dp, and the caller's content runs inside a Column. Rows and dividers
  // therefore stack top to bottom in the order the caller emits them.
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(0.dp),
    color = NexPanel,
  ) {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      content()
    }
  }
}

// 行：图标 + 标签 + 右侧值 + ›；整行可点击。
// 视觉：图标放 34x34 的圆角矩形里。
@Composable
private fun SettingsRow(
  icon: ImageVector,
  label: String,
  value: String,
  iconBg: Color,
  iconTint: Color,
  onClick: () -> Unit,
) {
  // Modifier order matters here. Because clickable comes before padding, the tap area and ripple
  // include the padded edges. heightIn keeps every row at least 64.dp tall even when the text is
  // short.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 64.dp)
      .clickable(onClick = onClick)
      .padding(horizontal = 18.dp, vertical = NexSpace.s12),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    Surface(
      modifier = Modifier.size(34.dp),
      shape = RoundedCornerShape(NexRadius.sm),
      color = iconBg,
    ) {
      Box(contentAlignment = Alignment.Center) {
        Icon(
          imageVector = icon,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = iconTint,
        )
      }
    }
    Spacer(Modifier.width(NexSpace.s12))
    // The label takes the leftover width through weight 1f, which keeps the value and arrow at the
    // right edge. Unweighted children are measured first, so a long value shrinks the label's
    // space rather than its own.
    Text(
      text = label,
      modifier = Modifier.weight(1f),
      color = NexText,
      fontSize = 17.sp,
      fontWeight = FontWeight.Medium,
      maxLines = 1,
    )
    // A blank value draws nothing, so rows that pass "" show only the label and the arrow.
    if (value.isNotBlank()) {
      Text(
        text = value,
        modifier = Modifier.padding(end = NexSpace.s4),
        color = NexMuted2,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.End,
        maxLines = 1,
      )
    }
    Text("›", color = Color(0xFFC7C7CC), fontSize = 22.sp)
  }
}

// 通话录音（存证）：开关录音。
@Composable
private fun CallRecordRow() {
  val context = LocalContext.current
  // A remember block with no keys runs ensure once each time this row enters composition, not on
  // every recomposition. The returned true is just a value to remember.
  remember { CallRecordMode.ensure(context); true }
  // The switch is seeded after ensure has run, because it comes after the line above. It is read
  // only once, so a change made elsewhere does not show until the row leaves and re-enters
  // composition.
  val enabled = remember { mutableStateOf(CallRecordMode.enabled()) }
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 64.dp)
      .padding(horizontal = 18.dp, vertical = NexSpace.s12),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    Surface(
      modifier = Modifier.size(34.dp),
      shape = RoundedCornerShape(NexRadius.sm),
      color = Color(0xFFE2574C),
    ) {
      Box(contentAlignment = Alignment.Center) {
        Icon(
          imageVector = Icons.Default.Mic,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = Color(0xFFB7791F),
        )
      }
    }
    Spacer(Modifier.width(NexSpace.s12))
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text("通话录音（存证）", color = NexText, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1)
      Text("AI 通话自动录音，保存在本机", color = NexMuted2, fontSize = 13.sp, maxLines = 1)
    }
    // Local state is updated first so the switch redraws immediately, and then the setting is
    // written. Unlike the AI answer row, this row has no permission step.
    Switch(
      checked = enabled.value,
      onCheckedChange = {
        enabled.value = it
        CallRecordMode.setEnabled(it)
      },
    )
  }
}

// “AI 代接来电”开关行。所需权限走运行期授权：
// - 全部授予才真正启动代接；任一权限被拒则开关退回关闭。
// - 关闭时直接停止服务，不再要求权限。
@Composable
private fun IncomingAiAnswerRow() {
  val context = LocalContext.current
  // The initial position comes from whether the launcher reports itself running, read once when
  // the row enters composition.
  val enabled = remember { mutableStateOf(IncomingAiAnswerLauncher.isRunning(context)) }
  // This callback only runs after toggle found at least one permission missing. The service starts
  // only if entries came back and every one is true. Any denial, or an interrupted request with an
  // empty result, leaves the switch off without stopping anything, because nothing was started on
  // this path.
  val permissionLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions(),
  ) { result ->
    val allGranted = result.isNotEmpty() && result.values.all { it }
    if (allGranted) {
      IncomingAiAnswerLauncher.setRunning(context, true)
      enabled.value = true
    } else {
      // 权限未全部授予：保持关闭。
      enabled.value = false
    }
  }
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 64.dp)
      .padding(horizontal = 18.dp, vertical = NexSpace.s12),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    Surface(
      modifier = Modifier.size(34.dp),
      shape = RoundedCornerShape(NexRadius.sm),
      color = NexGreen,
    ) {
      Box(contentAlignment = Alignment.Center) {
        Icon(
          imageVector = Icons.Default.CallReceived,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = Color.White,
        )
      }
    }
    Spacer(Modifier.width(NexSpace.s12))
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text("AI 代接来电", color = NexText, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1)
      Text("有来电时自动接听，由 AI 应答", color = NexMuted2, fontSize = 13.sp, maxLines = 1)
    }
    // The switch never sets enabled directly; it passes the requested value to
    // toggleIncomingAiAnswer. When a permission is missing, the switch stays off until the
    // permission result arrives.
    Switch(
      checked = enabled.value,
      onCheckedChange = { wantEnable ->
        toggleIncomingAiAnswer(context, permissionLauncher, enabled, wantEnable)
      },
    )
  }
}

// 切换“AI 代接”开关：开启时若权限缺失就触发授权，已授予则直接启动；关闭即停。
private fun toggleIncomingAiAnswer(
  context: Context,
  permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  enabled: MutableState<Boolean>,
  want: Boolean,
) {
  // Turning off skips any permission check. It stops the service and clears the state immediately,
  // even if permissions were revoked in the meantime.
  if (!want) {
    IncomingAiAnswerLauncher.setRunning(context, false)
    enabled.value = false
    return
  }
  // all() on an empty list is true, so if no permissions are returned, the service starts directly
  // without showing a request.
  val perms = IncomingAiAnswerLauncher.permissions()
  val allGranted = perms.all {
    context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
  }
  if (allGranted) {
    IncomingAiAnswerLauncher.setRunning(context, true)
    enabled.value = true
  } else {
    // The whole list is requested, not only the missing permissions. enabled is left untouched
    // here, so only the result callback in IncomingAiAnswerRow can turn the switch on.
    permissionLauncher.launch(perms)
  }
}

// 后端地址配置区。
@Composable
private fun BackendEndpointSection(
  httpBaseUrl: String,
  wsBaseUrl: String,
  isDirty: Boolean,
  onUpdateHttp: (String) -> Unit,
  onUpdateWs: (String) -> Unit,
  onSave: () -> Unit,
  onReset: () -> Unit,
) {
  // No text is held locally; both fields display the values passed in and report each edit through
  // the callbacks. A typed character appears only after the caller passes the updated string back,
  // so dropping an update freezes the field.
  Surface(
    modifier = Modifier.fillMaxWidth(),
    color = NexPanel,
  ) {
    Column(
      modifier = Modifier.padding(horizontal = NexSpace.s24, vertical = NexSpace.s16),
      verticalArrangement = Arrangement.spacedBy(NexSpace.s12),
    ) {
      Text(
        text = "后端地址",
        color = NexText,
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
      )
      OutlinedTextField(
        value = httpBaseUrl,
        onValueChange = onUpdateHttp,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("HTTP Base URL", fontSize = 12.sp) },
        colors = nexFilledFieldColors(),
        shape = RoundedCornerShape(NexRadius.md),
      )
      OutlinedTextField(
        value = wsBaseUrl,
        onValueChange = onUpdateWs,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("WS Base URL", fontSize = 12.sp) },
        colors = nexFilledFieldColors(),
        shape = RoundedCornerShape(NexRadius.md),
      )
      Row(horizontalArrangement = Arrangement.spacedBy(NexSpace.s8)) {
        // Save is enabled only while isDirty is true, and reset is always enabled. Both buttons
        // share the row equally through weight 1f.
        Button(
          onClick = onSave,
          modifier = Modifier.weight(1f),
          enabled = isDirty,
          colors = ButtonDefaults.buttonColors(containerColor = NexGreen),
          shape = RoundedCornerShape(NexRadius.sm),
        ) { Text("保存地址") }
        OutlinedButton(
          onClick = onReset,
          modifier = Modifier.weight(1f),
          shape = RoundedCornerShape(NexRadius.sm),
        ) { Text("恢复默认") }
      }
    }
  }
}

// 设置页列表行之间的分割线：左侧留出图标位置（从 64dp 开始），不贯通整行。
@Composable
private fun NexSettingsDivider() {
  // Padding comes before height and background, so only the area to the right of the 64.dp inset
  // is painted, as a 0.5.dp line. Moving the background before the padding would paint the full
  // width.
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 64.dp)
      .height(0.5.dp)
      .background(NexBorder),
  )
}
