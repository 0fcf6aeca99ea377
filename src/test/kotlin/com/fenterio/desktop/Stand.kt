package com.fenterio.desktop

import com.fenterio.stub.startServer
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The chat server stand-in, started once for the whole test run at MeowConfig.API_BASE. */
object Stand {
    init { startServer(URI(MeowConfig.API_BASE).port) }

    private var n = 0

    /** A fresh nick, signed in through the game's confirmation; returns (nick, token). */
    @Synchronized
    fun user(prefix: String = "u"): Pair<String, String> = signIn("$prefix${System.nanoTime() % 100000}${n++}")

    /** [nick] itself (e.g. the staff nick "alice"), signed in as [user] does; returns (nick, token). */
    @Synchronized
    fun signIn(nick: String): Pair<String, String> {
        val (code, _) = Net.startLink(nick)!!
        game("confirm", code)
        return nick to Net.linkStatus(code)!!.third
    }

    fun game(act: String, code: String) = http("POST", "/game/$act?code=$code", "", null)

    /** A plain request as another signed-in user would make it. */
    fun http(method: String, path: String, body: String, token: String?): String {
        val c = URI(MeowConfig.API_BASE + path).toURL().openConnection() as HttpURLConnection
        c.requestMethod = method
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        if (method == "POST") { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
    }

    fun send(token: String, to: String, text: String): Long =
        Json.parseToJsonElement(http("POST", "/messages/send", """{"to":"$to","body":"$text","replyTo":0,"media":""}""", token))
            .jsonObject["id"]!!.jsonPrimitive.content.toLong()

    /** Runs [block] as [token]'s user. */
    fun <T> as_(token: String, block: suspend () -> T): T = runBlocking { Net.token = token; block() }

    /** Polls [check] until it holds, for at most [ms]. */
    suspend fun until(ms: Long = 10_000, check: suspend () -> Boolean) = withTimeout(ms) {
        while (!check()) delay(100)
    }
}
