package com.fenterio.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.prefs.Preferences

/**
 * Pending photo and video edit requests, observed by the editor UI.
 */
object Editor {
    /** (file, square crop, onDone(result file)) */
    var photo by mutableStateOf<Triple<File, Boolean, (File) -> Unit>?>(null)

    /** (file, onDone(result path)) */
    var video by mutableStateOf<Pair<File, (String) -> Unit>?>(null)

    /** 0 = no limit; otherwise the maximum length in ms, set per edit next to `video`. */
    var videoMaxMs = 0L

    /** Optional caption carried through an edit. */
    var caption by mutableStateOf<String?>(null)

    /** Video quality (default 720), remembered across restarts. */
    private val prefs = Preferences.userRoot().node(MeowConfig.PREFS)
    var quality by mutableStateOf(prefs.getInt("video_quality", 720))

    fun pickQuality(q: Int) {
        quality = q
        prefs.putInt("video_quality", q)
    }

    fun editPhoto(file: File, square: Boolean, caption: String? = null, done: (File) -> Unit) {
        // Qualified because the parameter shadows the property.
        Editor.caption = caption
        // The caption is set before photo, so whatever reacts to photo already finds this edit's
        // caption.
        photo = Triple(file, square, done)
    }

    fun editVideo(
        file: File,
        maxMs: Long = 0,
        caption: String? = null,
        done: (String) -> Unit,
    ) {
        Editor.caption = caption
        // videoMaxMs is not observable state, so it must be in place before video changes.
        videoMaxMs = maxMs
        video = file to done
    }
}
