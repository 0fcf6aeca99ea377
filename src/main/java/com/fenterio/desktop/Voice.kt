package com.fenterio.desktop

/** Decodes an incoming voice frame. */
fun decodeVoice(frame: ByteArray): VoiceCodec.Decoded? = VoiceCodec.decode(frame)
