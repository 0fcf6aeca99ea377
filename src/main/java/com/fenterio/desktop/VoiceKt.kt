package com.fenterio.desktop

/** Decodes an incoming voice frame. */
fun decodeVoice(b: ByteArray): VoiceCodec.Decoded? = VoiceCodec.decode(b)
