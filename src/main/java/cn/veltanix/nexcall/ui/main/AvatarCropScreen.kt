/*
 * Lets the user pick a square region of a chosen image as the account avatar, and displays a saved
 * avatar file elsewhere. AvatarCropScreen decodes a downsampled bitmap from the Uri and draws it
 * at one pixel per bitmap pixel, centred in a 300dp framed box. It keeps a pan offset in pixels
 * that clampCropOffset limits so the frame stays over the image on any axis where the image is
 * larger. computeCropLayout turns that offset into the image's position. cropAvatarBitmap inverts
 * the same math to cut the matching source square, scales it to 512 by 512 and passes it to
 * saveAvatarBitmap, whose file path goes to onAvatarSaved. AccountAvatar decodes such a path and
 * falls back to the contact avatar.
 */
package cn.veltanix.nexcall.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexMuted2
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexText
import cn.veltanix.nexcall.ui.components.NexContactAvatar
import cn.veltanix.nexcall.ui.components.NexHeaderBar
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

/** 显示本地头像文件，读取失败时回退到默认联系人头像。 */
@Composable
fun AccountAvatar(
    name: String,
    avatarPath: String?,
    size: Int,
    modifier: Modifier = Modifier,
) {
    // Decoded only when avatarPath changes; a null or blank path, an unreadable file or a decode
    // exception all give null, which selects the fallback avatar below.
    val bitmap = remember(avatarPath) {
        avatarPath
            ?.takeIf { it.isNotBlank() }
            ?.let { path -> runCatching { BitmapFactory.decodeFile(path) }.getOrNull() }
            ?.asImageBitmap()
    }
    if (bitmap == null) {
        NexContactAvatar(name = name, size = size, modifier = modifier)
    } else {
        // The corner radius is a third of the size, so a size of 48 gives 16dp corners;
        // ContentScale.Crop fills the square by cutting off the longer side.
        Surface(
            modifier = modifier.size(size.dp),
            shape = RoundedCornerShape((size / 3).dp),
            color = nexPanel,
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = "头像",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/** 头像裁剪页：固定 1:1 取景框，用户拖动调整裁剪位置。 */
@Composable
fun AvatarCropScreen(
    sourceUri: Uri,
    onBack: () -> Unit,
    onAvatarSaved: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Decoded once per Uri; a null result shows the error list below instead of the crop editor.
    val sourceBitmap = remember(sourceUri) { decodeBitmapFromUri(context, sourceUri) }
    // Measured pixel size of the crop frame; it stays Zero until the first layout pass, and both
    // cropping and panning check for that before doing anything.
    var cropBoxSize by remember { mutableStateOf(IntSize.Zero) }
    // The scale is fixed at one, so the image is laid out at one screen pixel per bitmap pixel and
    // the gesture's zoom value is ignored.
    val zoom = 1f
    // Pan away from the centred position, in pixels; gestures store it only after clamping.
    var offset by remember { mutableStateOf(Offset.Zero) }
    var error by remember { mutableStateOf<String?>(null) }
    val density = LocalDensity.current

    if (sourceBitmap == null) {
        LazyColumn(
            modifier = modifier.fillMaxSize().background(Color(0xFFF4F5F9)),
            contentPadding = PaddingValues(0.dp),
        ) {
            item { NexHeaderBar(title = "裁剪头像", onBack = onBack) }
            item {
                EmptyState(
                    title = "无法读取图片",
                    body = "请重新选择一张图片",
                )
            }
        }
        return
    }

    // Recomputed whenever the frame size or offset changes; it is null before the frame is
    // measured, so the image is not drawn until a real layout exists.
    val cropLayout = remember(sourceBitmap, cropBoxSize, offset) {
        if (cropBoxSize.width <= 0 || cropBoxSize.height <= 0) return@remember null
        computeCropLayout(sourceBitmap, cropBoxSize, zoom, offset)
    }

    Column(modifier = modifier.fillMaxSize().background(Color(0xFFF4F5F9))) {
        NexHeaderBar(
            title = "裁剪头像",
            onBack = onBack,
            trailing = {
                TextButton(
                    onClick = {
                        val box = cropBoxSize
                        if (box.width > 0 && box.height > 0) {
                            // Crop and save share one runCatching, so an exception from either
                            // shows its message, or a default text, instead of escaping the click
                            // handler; on success the saved path goes to onAvatarSaved.
                            runCatching {
                                val cropped = cropAvatarBitmap(sourceBitmap, box, zoom, offset)
                                saveAvatarBitmap(context, cropped)
                            }
                                .onSuccess(onAvatarSaved)
                                .onFailure { failure ->
                                    error = failure.message ?: "头像保存失败"
                                }
                        } else {
                            // Reached when confirm is tapped before the frame has been measured.
                            error = "裁剪区域未就绪"
                        }
                    },
                ) {
                    Text(
                        text = "确认",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            },
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // The frame is 300dp square, and its clip keeps an image larger than the frame from
            // drawing outside it.
            Box(
                modifier = Modifier
                    .size(300.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.Black)
                    .onSizeChanged { cropBoxSize = it }
                    .pointerInput(sourceBitmap, cropBoxSize) {
                        // Only the pan is used: each drag delta is added to the current offset and
                        // then clamped, so dragging past an edge stops at that edge. The
                        // pointerInput keys restart detection when the frame size changes.
                        detectTransformGestures { _, pan, _, _ ->
                            if (cropBoxSize.width > 0 && cropBoxSize.height > 0) {
                                offset = clampCropOffset(
                                    sourceBitmap,
                                    cropBoxSize,
                                    zoom,
                                    offset + pan,
                                )
                            }
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // Layout sizes are in pixels and are converted to dp through density.
                // requiredWidth and requiredHeight let the image exceed the 300dp frame instead of
                // being shrunk to fit.
                cropLayout?.let { layout ->
                    Image(
                        bitmap = sourceBitmap.asImageBitmap(),
                        contentDescription = "待裁剪头像",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .offset {
                                // Position in pixels from the frame's top-left corner; a negative
                                // left moves the image's left part out of view.
                                IntOffset(
                                    layout.left.roundToInt(),
                                    layout.top.roundToInt(),
                                )
                            }
                            .requiredWidth(with(density) { layout.displayWidth.toDp() })
                            .requiredHeight(with(density) { layout.displayHeight.toDp() }),
                    )
                }
                // Drawn after the image, so the white border sits on top of it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .border(2.dp, Color.White, RoundedCornerShape(24.dp)),
                )
            }
        }
        Surface(modifier = Modifier.fillMaxWidth(), color = nexPanel) {
            Column(
                modifier = Modifier.padding(horizontal = NexSpace.s24, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "1:1 头像比例",
                    color = nexText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "拖动图片调整位置后保存",
                    color = nexMuted2,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                // The message stays visible until a later failure replaces it.
                if (error != null) {
                    Spacer(modifier = Modifier.height(NexSpace.s8))
                    Text(text = error ?: "", color = Color(0xFFE53935), fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Centres the scaled bitmap in the box, then shifts it by the offset. For example, a 1200×1600
 * bitmap in a 900×900 box with zero offset gives left −150 and top −350.
 */
private fun computeCropLayout(
    bitmap: Bitmap,
    boxSize: IntSize,
    zoom: Float,
    offset: Offset,
): CropLayout {
    val displayWidth = bitmap.width * zoom
    val displayHeight = bitmap.height * zoom
    return CropLayout(
        displayWidth = displayWidth,
        displayHeight = displayHeight,
        left = (boxSize.width - displayWidth) / 2f + offset.x,
        top = (boxSize.height - displayHeight) / 2f + offset.y,
        scale = zoom,
    )
}

/**
 * Allows a pan of at most half the overflow on each axis. A 1200-wide image in a 900-wide box
 * gives maxX 150. If the image is narrower than the box, the limit is 0 and the image stays
 * centred on that axis.
 */
private fun clampCropOffset(
    bitmap: Bitmap,
    boxSize: IntSize,
    zoom: Float,
    offset: Offset,
): Offset {
    val centered = computeCropLayout(bitmap, boxSize, zoom, Offset.Zero)
    val maxX = ((centered.displayWidth - boxSize.width) / 2f).coerceAtLeast(0f)
    val maxY = ((centered.displayHeight - boxSize.height) / 2f).coerceAtLeast(0f)
    val x = offset.x.coerceIn(-maxX, maxX)
    val y = offset.y.coerceIn(-maxY, maxY)
    return Offset(x, y)
}

/**
 * Clamps the offset again so the crop matches what the clamped screen shows, then maps the frame's
 * top-left corner back into bitmap pixels.
 */
private fun cropAvatarBitmap(
    bitmap: Bitmap,
    boxSize: IntSize,
    zoom: Float,
    offset: Offset,
): Bitmap {
    val layout = computeCropLayout(
        bitmap,
        boxSize,
        zoom,
        clampCropOffset(bitmap, boxSize, zoom, offset),
    )
    // Inverts the layout. With left −150 and top −350 at scale 1, the source starts at (150, 350).
    // A positive left, from an image smaller than the box, would give a negative value and is
    // coerced to 0.
    val sourceLeft = ((0f - layout.left) / layout.scale).roundToInt().coerceIn(0, bitmap.width - 1)
    val sourceTop = ((0f - layout.top) / layout.scale).roundToInt().coerceIn(0, bitmap.height - 1)
    val sourceWidth = (boxSize.width / layout.scale).roundToInt()
    val sourceHeight = (boxSize.height / layout.scale).roundToInt()
    // The crop is kept square and inside the bitmap. For 1200×1600 with start (150, 350) and a 900
    // box: min(900, 900, 1050, 1250) = 900. A 600×800 image in the same box gives 600.
    val sourceSize = minOf(
        sourceWidth,
        sourceHeight,
        bitmap.width - sourceLeft,
        bitmap.height - sourceTop,
    ).coerceAtLeast(1)
    // The square is resized to 512×512 whatever its source size, with filtering.
    return Bitmap.createBitmap(bitmap, sourceLeft, sourceTop, sourceSize, sourceSize)
        .let { Bitmap.createScaledBitmap(it, 512, 512, true) }
}

/**
 * Writes a JPEG at quality 92 to one fixed file under the app's private files directory, so each
 * save replaces the previous avatar; the absolute path is returned for the caller to store.
 */
private fun saveAvatarBitmap(
    context: Context,
    bitmap: Bitmap,
): String {
    val dir = File(context.filesDir, "avatars").apply { mkdirs() }
    val file = File(dir, "account_avatar.jpg")
    FileOutputStream(file).use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
    }
    return file.absolutePath
}

/**
 * Decodes in two passes: the first reads only the image dimensions, and the second decodes pixels
 * at a power-of-two sample size chosen from them.
 */
private fun decodeBitmapFromUri(context: Context, uri: Uri): Bitmap? {
    val bounds = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    // The bounds pass returns no bitmap; its stream is consumed, so a fresh stream is opened for
    // the second pass. A failed open is swallowed here and leaves the bounds unset.
    runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()?.use { input ->
        BitmapFactory.decodeStream(input, null, bounds)
    }
    val sampleSize = sampleSize(bounds, maxWidth = 2400, maxHeight = 2400)
    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
    }
    // Gives null if the stream cannot be opened or the data cannot be decoded.
    return runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()?.use { input ->
        BitmapFactory.decodeStream(input, null, options)
    }
}

/**
 * Doubles the sample size until both sampled dimensions fit. For 5000×3000: 5000 > 2400 gives 2,
 * 2500 > 2400 gives 4, then 1250 and 750 fit, so the result is 4. Zero or negative dimensions end
 * the loop at once and give 1.
 */
private fun sampleSize(
    options: BitmapFactory.Options,
    maxWidth: Int,
    maxHeight: Int,
): Int {
    var sampleSize = 1
    val height = options.outHeight
    val width = options.outWidth
    while (height / sampleSize > maxHeight || width / sampleSize > maxWidth) {
        sampleSize *= 2
    }
    return sampleSize
}
