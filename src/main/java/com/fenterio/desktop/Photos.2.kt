package com.fenterio.desktop

import androidx.compose.foundation.Image
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale

import java.awt.FileDialog
import java.awt.Frame
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val MAX_SIDE = 1600
private const val MAX_BYTES = 1_500_000
private const val GIF_MAX = 5_000_000

@Composable
fun ChatPhoto(key: String, modifier: Modifier = Modifier, scale: ContentScale = ContentScale.Crop) {
    LaunchedEffect(key) { Photos.ensure(key) }
    val anim = Photos.of(key) ?: return
    if (anim.frames.size > 1) {
        // Keyed on anim, so a new animation restarts at frame 0.
        var frame by remember(anim) { mutableIntStateOf(0) }
        LaunchedEffect(anim) {
            while (true) {
                // A frame with no recorded delay waits 100 ms.
                delay((anim.delays.getOrNull(frame) ?: 100).toLong())
                frame = (frame + 1) % anim.frames.size
            }
        }
        Image(bitmap = anim.frames[frame], contentDescription = null, modifier = modifier,
            contentScale = scale, filterQuality = FilterQuality.High)
    } else
        Image(bitmap = anim.frames.first(), contentDescription = null, modifier = modifier,
            contentScale = scale, filterQuality = FilterQuality.High)
}

fun preparePhoto(file: File): PreparedPhoto? = runCatching {
    // GIFs up to GIF_MAX keep their original bytes so animation survives. Larger ones fall through
    // and are re-encoded as a single JPEG frame.
    if (file.name.endsWith(".gif", true) && file.length() <= GIF_MAX) {
        // The image is decoded only to confirm it is readable and to get its dimensions.
        val img = ImageIO.read(file) ?: return null
        return PreparedPhoto(file.readBytes(), "image/gif", img.width, img.height)
    }
    prepareImage(ImageIO.read(file) ?: return null)
}.getOrNull()

fun prepareImage(src: BufferedImage): PreparedPhoto? = runCatching {
    // Only shrinks, never enlarges. For example, 3200×1800 gives scale 0.5, so the output is
    // 1600×900.
    val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(src.width, src.height))
    val w = (src.width * scale).toInt().coerceAtLeast(1)
    val h = (src.height * scale).toInt().coerceAtLeast(1)
    // JPEG has no alpha, so the target is RGB. The white fill below makes transparent pixels come
    // out white.
    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    g.color = java.awt.Color.WHITE
    g.fillRect(0, 0, w, h)
    g.drawImage(src, 0, 0, w, h, null)
    g.dispose()
    // Lower the JPEG quality step by step until the result fits the size limit
    var quality = 0.88f
    var bytes = jpeg(out, quality)
    // Steps run 0.88, 0.78, … 0.38, then one last try near 0.28. That result is returned even if
    // it still exceeds MAX_BYTES.
    while (bytes.size > MAX_BYTES && quality > 0.35f) { quality -= 0.1f; bytes = jpeg(out, quality) }
    PreparedPhoto(bytes, "image/jpeg", w, h)
}.getOrNull()

private fun jpeg(img: BufferedImage, quality: Float): ByteArray {
    val buf = ByteArrayOutputStream()
    val writer = ImageIO.getImageWritersByFormatName("jpg").next()
    val params = writer.defaultWriteParam
    params.compressionMode = ImageWriteParam.MODE_EXPLICIT
    params.compressionQuality = quality
    ImageIO.createImageOutputStream(buf).use { ios ->
        writer.output = ios
        writer.write(null, IIOImage(img, null, null), params)
    }
    writer.dispose()
    return buf.toByteArray()
}

fun clipboardPhoto(): PreparedPhoto? = runCatching {
    val cb = Toolkit.getDefaultToolkit().systemClipboard
    when {
        cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) -> {
            @Suppress("UNCHECKED_CAST")
            val files = cb.getData(DataFlavor.javaFileListFlavor) as List<File>
            // Only the first file with a listed extension is used. If none match, the result is
            // null.
            val file = files.firstOrNull {
                it.extension.lowercase() in setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")
            }
            file?.let { preparePhoto(it) }
        }
        cb.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
            val img = cb.getData(DataFlavor.imageFlavor) as java.awt.Image
            val buf = BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB)
            buf.createGraphics().apply { drawImage(img, 0, 0, null); dispose() }
            prepareImage(buf)
        }
        else -> null
    }
}.getOrNull()

fun pickPhotoFile(): File? {
    val dialog = FileDialog(null as Frame?, tr("Выберите фото"), FileDialog.LOAD)
    dialog.file = "*.jpg;*.jpeg;*.png;*.bmp;*.gif"
    dialog.isVisible = true
    return dialog.files.firstOrNull()
}

fun savePhotoAs(key: String) {
    val bytes = Photos.bytes(key) ?: return
    // GIF data starts with the "GI" signature
    val gif = bytes.size > 3 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte()
    val dialog = FileDialog(null as Frame?, tr("Сохранить фото"), FileDialog.SAVE)
    dialog.file = "FenteRio_${System.currentTimeMillis()}.${if (gif) "gif" else "jpg"}"
    dialog.isVisible = true
    val file = dialog.files.firstOrNull() ?: return
    runCatching { file.writeBytes(bytes) }
}

fun pickAnyFile(): File? {
    val dialog = FileDialog(null as Frame?, tr("Выберите файл"), FileDialog.LOAD)
    dialog.isVisible = true
    return dialog.files.firstOrNull()
}

suspend fun saveFile(m: UiMsg): File? = withContext(Dispatchers.IO) {
    runCatching {
        val bytes = (if (m.local.isNotEmpty()) File(m.local).readBytes() else Net.media(m.media))
            ?: return@withContext null
        val dir = File(System.getProperty("user.home"), "Downloads/FenteRio")
        dir.mkdirs()
        // Only the last path segment of the name is kept, so the file always lands inside dir.
        val base = File(m.name).name.ifEmpty { "file" }
        var target = File(dir, base)
        var n = 1
        // "a.txt" becomes "a (1).txt", then "a (2).txt". With dot > 0, a leading-dot name like
        // ".cfg" becomes ".cfg (1)".
        while (target.exists()) {
            val dot = base.lastIndexOf('.')
            val s = if (dot > 0) "${base.substring(0, dot)} ($n)${base.substring(dot)}" else "$base ($n)"
            target = File(dir, s); n++
        }
        target.writeBytes(bytes)
        target
    }.getOrNull()
}

fun reveal(f: File) { runCatching { ProcessBuilder("explorer.exe", "/select,", f.absolutePath).start() } }

fun sizeText(b: Long): String = when {
    b < 1024 -> trf("%s Б", b)
    // Integer division, so 1536 bytes shows as 1 КБ.
    b < 1024 * 1024 -> trf("%s КБ", b / 1024)
    else -> String.format(Locale.US, tr("%.1f МБ"), b / 1_048_576.0).replace('.', ',')
}
