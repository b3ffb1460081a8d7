/*
 * Stateless Jetpack Compose pieces the app's screens are built from: avatars, settings and list
 * rows, a header bar, chips, pills, a toast, a dialog and a round check box, all coloured and
 * spaced from the theme package. Each one draws only what it is given and keeps no state;
 * visibility, checked state and enablement all come from the caller. Optional callbacks and slots
 * are nullable lambdas. A null click handler leaves a row without a click modifier and, for
 * settings rows, without the chevron. A null slot leaves nothing or a fixed spacer. Settings
 * screens stack NexSettingsRow items inside NexSettingsGroup, with NexSettingsDivider between
 * them.
 */
package cn.veltanix.nexcall.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexBorder
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexGreenBg
import cn.veltanix.nexcall.theme.NexMuted
import cn.veltanix.nexcall.theme.NexMuted2
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexPanel2
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText

/**
 * Rounded-square avatar showing the first character of name, or nothing if name is empty. Corner
 * radius is size / 3 in integer division, so 44 gives 14 dp, and the letter is 0.42 × size, so 44
 * gives 18.48 sp. Without an explicit background, the palette entry is picked by the absolute hash
 * of name modulo the six entries. The same name therefore keeps the same colours between
 * compositions, while different names may share them.
 */
@Composable
fun NexContactAvatar(
    name: String,
    modifier: Modifier = Modifier,
    size: Int = 44,
    background: Color? = null,
) {
    // An explicit background is paired with the green foreground; otherwise the name picks a palette entry.
    val (bg, fg) = background?.let { it to NexGreen } ?: nexAvatarPalette[kotlin.math.abs(name.hashCode()) % nexAvatarPalette.size]
    Surface(
        modifier = modifier.size(size.dp),
        shape = RoundedCornerShape((size / 3).dp),
        color = bg,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = name.take(1),
                color = fg,
                fontSize = (size * 0.42).sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Circular variant with a caller-chosen background and always green text. The letter is 0.4 ×
 * size, so the default 44 gives 17.6 sp.
 */
@Composable
fun NexCircleAvatar(
    name: String,
    modifier: Modifier = Modifier,
    size: Int = 44,
    background: Color = NexGreenBg,
) {
    Surface(
        modifier = modifier.size(size.dp),
        shape = CircleShape,
        color = background,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = name.take(1),
                color = NexGreen,
                fontSize = (size * 0.4).sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }
}

@Composable
fun NexSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
) {
    // The 18 dp horizontal padding matches NexSettingsRow, so a header's text lines up with the
    // icon column of the rows below it.
    Text(
        text = title,
        modifier = modifier.padding(horizontal = 18.dp, vertical = NexSpace.s8),
        color = NexMuted2,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
    )
}

/**
 * Settings row layout: a 34 dp icon tile holding a 20 dp icon, then the label, an optional value
 * and, only when onClick is non-null, a chevron. Rows without a handler are plain display rows
 * with no chevron.
 */
@Composable
fun NexSettingsRow(
    icon: ImageVector,
    label: String,
    value: String? = null,
    iconTint: Color = NexGreen,
    iconBg: Color = NexGreenBg,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        color = NexPanel,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = NexSpace.s16),
            verticalAlignment = Alignment.CenterVertically,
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
            Spacer(Modifier.width(NexSpace.s16))
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = NexText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (value != null) {
                Text(
                    text = value,
                    modifier = Modifier.padding(end = if (onClick != null) NexSpace.s4 else 0.dp),
                    color = NexMuted2,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (onClick != null) {
                ChevronRight()
            }
        }
    }
}

/**
 * Full-width panel with square corners that stacks its content vertically, so rows and dividers
 * read as one block against the screen background.
 */
@Composable
fun NexSettingsGroup(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        color = NexPanel,
    ) {
        Column { content() }
    }
}

@Composable
fun NexSettingsDivider() {
    // Hairline 0.5 dp rule. Its 66 dp start inset clears the 18 dp padding and 34 dp icon tile of
    // NexSettingsRow, so the line runs only under the label area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 66.dp)
            .height(0.5.dp)
            .background(NexBorder)
    )
}

@Composable
fun ChevronRight(modifier: Modifier = Modifier) {
    // The chevron is a text glyph in a fixed light grey rather than an icon, so its size follows
    // fontSize.
    Text(text = "›", modifier = modifier, color = Color(0xFFC7C7CC), fontSize = 20.sp)
}

/**
 * Generic two-line row: optional avatar slot, then name over subtitle, then an optional trailing
 * slot. Because avatar is the last parameter, a trailing lambda written at a call site fills
 * avatar, not trailing.
 */
@Composable
fun NexListRow(
    name: String,
    subtitle: String,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    avatar: (@Composable () -> Unit)? = null,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        color = NexPanel,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = NexSpace.s16, vertical = NexSpace.s12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (avatar != null) {
                avatar()
                // The 12 dp gap is added only together with an avatar, so rows without one start
                // the text at the row padding.
                Spacer(Modifier.width(NexSpace.s12))
            }
            // Weighting the text column lets the trailing slot keep its natural width at the end,
            // while both text lines ellipsize instead of pushing it out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = name,
                    color = NexText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = subtitle,
                    color = NexMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (trailing != null) {
                trailing()
            }
        }
    }
}

/**
 * Small tappable green label. The 999 dp corner radius is larger than any height this chip
 * reaches, so the ends are always fully round.
 */
@Composable
fun NexActionChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(999.dp),
        color = NexGreenBg,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = NexSpace.s8, vertical = NexSpace.s4),
            color = NexGreen,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}

/**
 * Borderless icon button whose icon is 55% of the button size, so the default 42 gives 23.1 dp.
 * The icon has no content description.
 */
@Composable
fun NexIconCircleButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = NexText,
    size: Int = 42,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(size.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size((size * 0.55).dp),
            tint = tint,
        )
    }
}

/**
 * Filled green circle holding an icon at half the circle size, so the default 56 gives 28 dp. The
 * icon is tinted with the panel colour so it contrasts with the green.
 */
@Composable
fun NexGreenCircleButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Int = 56,
) {
    Surface(
        modifier = modifier
            .size(size.dp)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = NexGreen,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size((size * 0.5).dp),
                tint = NexPanel,
            )
        }
    }
}

/**
 * Fixed 56 dp top bar. The title takes the weighted middle and is cut to one ellipsized line.
 */
@Composable
fun NexHeaderBar(
    title: String,
    onBack: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        color = Color(0xFFF8F8F8),
    ) {
        Row(
            modifier = Modifier
                .height(56.dp)
                .padding(horizontal = NexSpace.s8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                NexIconCircleButton(
                    icon = Icons.AutoMirrored.Filled.ArrowBack,
                    onClick = onBack,
                    tint = NexText,
                    size = 42,
                )
            } else {
                // Without a back button, a 42 dp spacer stands in at the button's width, so the
                // title starts at the same place either way.
                Spacer(Modifier.width(42.dp))
            }
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = NexSpace.s8),
                color = NexText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (trailing != null) {
                trailing()
            } else {
                Spacer(Modifier.width(42.dp))
            }
        }
    }
}

@Composable
fun NexStatusPill(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = NexGreenBg,
    textColor: Color = NexGreen,
) {
    // Non-interactive pill label. Background and text colours are both overridable, so callers can
    // show states other than the green default.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = color,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = NexSpace.s8, vertical = 3.dp),
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}

/**
 * Shows nothing while message is null; the caller decides when it hides.
 */
@Composable
fun NexToast(
    message: String?,
    modifier: Modifier = Modifier,
) {
    // Returning before any UI is emitted leaves nothing on screen, so hiding the toast only needs
    // the caller to set message back to null.
    if (message == null) return
    Surface(
        modifier = modifier.padding(horizontal = NexSpace.s24),
        shape = RoundedCornerShape(NexRadius.sm),
        color = Color(0xCC1A1B1E),
    ) {
        // White text, centred, so wrapped messages stay balanced inside the dark box.
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = NexSpace.s16, vertical = NexSpace.s12),
            color = Color.White,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The dismiss button and an outside tap both call onDismiss; confirm is greyed out while
 * confirmEnabled is false.
 */
@Composable
fun NexDialog(
    onDismiss: () -> Unit,
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Thin wrapper around the Material AlertDialog with panel background and theme text colours.
    // Content is placed in a Column, so several children stack vertically.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = confirmEnabled) {
                // The colour is switched by hand as well as through enabled, so a disabled confirm
                // label turns muted grey rather than staying green.
                Text(text = confirmText, color = if (confirmEnabled) NexGreen else NexMuted2, fontSize = 16.sp)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // The dismiss label is fixed and not a parameter, so every dialog shows the same
                // cancel text.
                Text(text = "取消", color = NexMuted, fontSize = 16.sp)
            }
        },
        title = { Text(text = title, color = NexText, fontSize = 17.sp, fontWeight = FontWeight.Medium) },
        text = { Column { content() } },
        containerColor = NexPanel,
    )
}

/**
 * A round check box: a filled green circle with a check when checked, an empty bordered circle
 * otherwise. A tap reports the opposite value; a 12 dp gap follows it for the label.
 */
@Composable
fun NexRoundCheck(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here. The end padding comes before size, so the 12 dp gap lies
    // outside the 22 dp circle, and clickable comes after size, so only the circle itself reacts
    // to taps. The handler reports !checked and leaves the stored value to the caller.
    Surface(
        modifier = modifier
            .padding(end = NexSpace.s12)
            .size(22.dp)
            .clickable { onCheckedChange(!checked) },
        shape = CircleShape,
        color = if (checked) NexGreen else NexPanel,
        border = if (checked) null else BorderStroke(1.5.dp, NexMuted2),
    ) {
        // The check icon is composed only when checked. Unchecked, the circle is empty with only
        // its 1.5 dp border.
        if (checked) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = NexPanel)
            }
        }
    }
}

/**
 * Text field colours: a light filled container, a green border and cursor while focused.
 */
@Composable
fun nexFilledFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = NexText,
    unfocusedTextColor = NexText,
    focusedContainerColor = NexPanel2,
    unfocusedContainerColor = NexPanel2,
    focusedBorderColor = NexGreen,
    unfocusedBorderColor = NexBorder,
    cursorColor = NexGreen,
)

// Background / foreground pairs for contact avatars.
private val nexAvatarPalette = listOf(
    Color(0xFFE7F8EF) to Color(0xFF07C160),
    Color(0xFFE4EDFF) to Color(0xFF3D6CF5),
    Color(0xFFEFEAFD) to Color(0xFF7C5CF0),
    Color(0xFFFDF1DD) to Color(0xFFE0922A),
    Color(0xFFDEF5F1) to Color(0xFF12A294),
    Color(0xFFFCE9F0) to Color(0xFFE15588),
)
