package com.fenterio.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Any picked file → the right send path: images that prepare as photos go out as photo posts;
// anything else (non-empty, up to 1 GiB) is queued in the outbox as a video or file with the
// composer's caption and reply target.
internal class ChatControllerSendFile(
    private val controller: ChatController,
    private val file: File,
    private val onTooBig: () -> Unit,
    private val edit: String,
    private val quality: Int,
) {
    suspend operator fun invoke() {
        val ext = file.extension.lowercase()
        // The extension was lowercased, so matching ignores case.
        val isImage = ext in setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")
        if (isImage) {
            // Preparation runs on the IO dispatcher. A null result sends the image down the file
            // path, subject to the size check.
            val photo = withContext(Dispatchers.IO) { preparePhoto(file) }
            if (photo != null) { controller.sendPhoto(photo); return }
        }
        // 1_073_741_824 is 1024³ bytes, 1 GiB. Empty files are also reported through onTooBig.
        if (file.length() > 1_073_741_824L || file.length() == 0L) { onTooBig(); return }
        val video = ext in setOf("mp4", "mov", "m4v", "webm", "3gp")
        // Take the caption and reply target from the composer.
        val (cap, reply) = controller.takeComposer()
        // Without a reply, parent is 0. Background removal and quality apply only to video; files
        // get "" and -1.
        Outbox.add(Outgoing(
            id = controller.tempId(), peer = controller.to, body = cap, replyTo = reply?.id ?: 0L,
            reply = reply?.let { with(controller) { it.quote() } },
            kind = if (video) "video" else "file", local = file.path, name = file.name,
            size = file.length(),
            at = System.currentTimeMillis(),
            edit = if (video) edit else "", quality = if (video) quality else -1,
        ))
    }
}
