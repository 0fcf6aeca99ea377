package com.fenterio.desktop

suspend fun avatar(nick: String): ByteArray? = io {
    val c = Net.conn("${MeowConfig.API_BASE}/avatar/${Net.enc(nick).replace("+", "%20")}", "GET", null)
    when (c.responseCode) {
        200 -> c.inputStream.use { s -> s.readBytes() }.also { c.disconnect() }
        // An empty array means no avatar; null means the request failed.
        404 -> ByteArray(0).also { c.disconnect() }
        else -> { c.disconnect(); null }
    }
}
