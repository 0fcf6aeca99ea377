package com.fenterio.desktop

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// One outgoing message, kept locally while it is being sent.
@Serializable
data class Outgoing(
	val id: Long,
	val peer: String,
	val body: String = "",
	val replyTo: Long = 0L,
	// The quote to show with this message, if it is a reply.
	val reply: ReplyView? = null,
	// What is in flight. "file" or "video" is a media message (see `big`);
	// anything else is a text.
	val kind: String = "",
	// Where the bytes live on this disk.
	val local: String = "",
	// Filename and type of the attached file.
	val name: String = "",
	val type: String = "",
	// Dimensions and duration of the media.
	val w: Int = 0,
	val h: Int = 0,
	val dur: Int = 0,
	val size: Long = 0L,
	val at: Long = 0L,
	val upload: String = "",
	val media: String = "",
	// The server's id for the sent row; zero until the server took it.
	val sentAs: Long = 0L,
	val dead: Boolean = false,
	val edit: String = "",
	// -1 when not set.
	val quality: Int = -1,
	// Local send state only; not serialized. `progress` is -1 when unknown.
	@Transient val failed: Boolean = false,
	@Transient val progress: Float = -1f,
) {
	/**
	 * Recomputed from `kind` on every read and has no backing field, so it is never serialized.
	 * The match is exact and case-sensitive; the empty default and any other value count as text.
	 */
	val big get() = kind == "file" || kind == "video"
}
