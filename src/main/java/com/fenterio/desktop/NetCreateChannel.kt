package com.fenterio.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject

suspend fun createChannel(title: String, about: String, slug: String): Pair<String?, Int> = withContext(Dispatchers.IO) {
    try {
        val r = Net.json.parseToJsonElement(Net.post("${MeowConfig.API_BASE}/channels/create",
            """{"title":${Net.quote(title)},"about":${Net.quote(about)},"slug":${Net.quote(slug)}}""", Net.token)).jsonObject
        Net.str(r, "peer") to 200
    } catch (t: Throwable) {
        // The status comes from an "HTTP <n>" pattern in the error message, or 0 when the message
        // has none.
        val code = Regex("HTTP (\\d+)").find(t.message ?: "")?.groupValues?.get(1)?.toIntOrNull() ?: 0
        null to code
    }
}
