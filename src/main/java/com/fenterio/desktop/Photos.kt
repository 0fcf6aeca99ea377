package com.fenterio.desktop

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.asComposeImageBitmap
import java.io.File
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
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
import java.util.Locale
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Resolves a content-id to its decoded animation. Fetched media is cached on disk so it is
 * downloaded once and survives restarts; decoded results are kept in memory and observed reactively.
 */
object Photos {
    /** Decoded media by content-id. Observed reactively. */
    private val frames: SnapshotStateMap<String, Anim> = mutableStateMapOf<String, Anim>()
    /**
     * Ids whose fetch is in flight or finished; an id leaves this set only when its fetch returns
     * no bytes or is cancelled, so a later call retries it.
     */
    private val asked = HashSet<String>()
    private val dir = File(System.getProperty("user.home"), "${MeowConfig.DATA}/media")

    /** The animation for a content-id, or null while it loads (or if it can't be fetched). */
    fun of(key: String): Anim? = frames[key]

    /**
     * Make sure [key] is (or is being made) decoded. `asked` guards against more than one fetch per id.
     * Disk cache first, network only on a miss. A fetch that comes back empty or is cancelled is *retryable* (we un-ask the key).
     */
    suspend fun ensure(key: String) {
        // Empty ids are never fetched, and a decoded id short-circuits before being added here, so
        // the set never gains it twice.
        if (key.isNotEmpty()) resolve(key) { Net.media(key) }
    }

    /**
     * Resolve the thumbnail for [key]. Cache-first (disk, persisted under the `t_`-prefixed key), one network
     * fetch + persist on a miss. Shares [frames]/[asked] with [ensure] (the `t_` prefix keeps the keyspaces
     * disjoint). A fetch that comes back empty or is cancelled is retryable.
     */
    suspend fun ensureThumb(key: String) {
        if (key.isNotEmpty()) resolve("t_$key") { Net.mediaThumb(key) }
    }

    /** Decodes [frameKey] from the disk cache, or from one [fetch] on a miss, persisted under [frameKey]. */
    private suspend fun resolve(frameKey: String, fetch: suspend () -> ByteArray?) {
        if (frameKey in frames || !asked.add(frameKey)) return // resolved or already asked: no fetch
        val file = fileFor(frameKey)
        val bytes = try {
            runCatching { file?.takeIf { it.isFile }?.readBytes() }.getOrNull()
                ?: fetch()?.also { b -> file?.let { f -> runCatching { dir.mkdirs(); f.writeBytes(b) } } } // one network fetch, persisted
        } catch (e: CancellationException) { asked.remove(frameKey); throw e } // cut off with its caller: retryable
        if (bytes == null) { asked.remove(frameKey); return } // retryable
        // Bytes that fail to decode leave the id in asked, so it is not refetched in this run.
        decode(bytes)?.let { frames[frameKey] = it }
    }

    /**
     * Seed a just-sent local file so it renders instantly (we already have its bytes — no fetch).
     * Keyed by [id].
     */
    fun local(id: String, bytes: ByteArray) {
        decode(bytes)?.let { frames[id] = it }
    }

    /**
     * Write [bytes] under [key] in the on-disk media cache; failures are ignored.
     */
    fun keep(key: String, bytes: ByteArray) {
        fileFor(key)?.let { f -> runCatching { dir.mkdirs(); f.writeBytes(bytes) } }
    }

    /** The raw bytes cached under [key] on disk, or null if not cached. */
    fun bytes(key: String): ByteArray? = runCatching { fileFor(key)?.takeIf { it.isFile }?.readBytes() }.getOrNull()

    /** The cache file for [key], or null if [key] does not name an entry directly inside the cache folder. */
    private fun fileFor(key: String): File? = runCatching {
        // Keys containing separators or ".." resolve elsewhere: "../x" has a parent other than
        // dir, so it yields null and nothing is read or written.
        File(dir, key).takeIf { it.canonicalFile.parentFile == dir.canonicalFile }
    }.getOrNull()

    /** Wipe every cached media file, returning how many bytes went. */
    fun clear(): Long { val n = cacheSize(); dir.listFiles()?.forEach { it.delete() }; return n }

    /** Bytes currently on disk in the media cache. */
    fun cacheSize(): Long = dir.listFiles()?.sumOf { it.length() } ?: 0L

    /** Decode (possibly animated) media into its frames + per-frame delay in ms. */
    fun decode(bytes: ByteArray): Anim? = runCatching {
        val codec = Codec.makeFromData(Data.makeFromBytes(bytes))
        // A still image can report zero frames; coercing to 1 still reads frame 0.
        val frames = (0 until codec.frameCount.coerceAtLeast(1)).map { i ->
            Bitmap().apply { allocPixels(codec.imageInfo); codec.readPixels(this, i); setImmutable() }.asComposeImageBitmap()
        }
        // Frame delays are floored at 20 ms, so a 0 ms frame plays at 20; a single frame gets one
        // 0 delay.
        val delays = if (frames.size > 1) codec.framesInfo.map { it.duration.coerceAtLeast(20) } else listOf(0)
        Anim(frames, delays)
    }.getOrNull()
}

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

// The file dialogs run off the UI thread, as saveMediaAs does: a modal dialog's own event loop
// would otherwise run the UI's dispatcher again inside the click that opened it.
suspend fun pickPhotoFile(): File? = withContext(Dispatchers.IO) {
    val dialog = FileDialog(null as Frame?, tr("Выберите фото"), FileDialog.LOAD)
    dialog.file = "*.jpg;*.jpeg;*.png;*.bmp;*.gif"
    dialog.isVisible = true
    dialog.files.firstOrNull()
}

suspend fun savePhotoAs(key: String): Unit = withContext(Dispatchers.IO) {
    val bytes = Photos.bytes(key) ?: return@withContext
    // GIF data starts with the "GI" signature
    val gif = bytes.size > 3 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte()
    val dialog = FileDialog(null as Frame?, tr("Сохранить фото"), FileDialog.SAVE)
    dialog.file = "FenteRio_${System.currentTimeMillis()}.${if (gif) "gif" else "jpg"}"
    dialog.isVisible = true
    val file = dialog.files.firstOrNull() ?: return@withContext
    runCatching { file.writeBytes(bytes) }
}

suspend fun pickAnyFile(): File? = withContext(Dispatchers.IO) {
    val dialog = FileDialog(null as Frame?, tr("Выберите файл"), FileDialog.LOAD)
    dialog.isVisible = true
    dialog.files.firstOrNull()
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
