package com.fenterio.stub

import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock
import kotlinx.serialization.json.JsonObject

// Call signalling: each user has an inbox of events numbered by seq; /calls/wait is a long poll on it.

private const val WAIT_MS = 25_000L   // under the client's 40 s read timeout
private const val RING_MS = 30_000L

private fun Stub.push(key: String, e: JsonObject) {
    val box = inboxes.getOrPut(key) { Inbox() }
    box.seq++
    box.events.addLast(box.seq to e)
    while (box.events.size > 200) box.events.removeFirst()
    wake.signalAll()
}

private fun Stub.inCall(key: String) = calls.values.any { it.state != "ended" && (it.from == key || it.to == key) }

private fun Stub.ring(c: CallState) =
    obj("type" to "ring", "call" to c.id, "from" to nickOf(c.from), "title" to titleOf(c.from), "video" to c.video)

private fun Stub.end(c: CallState) { c.state = "ended"; calls.remove(c.id) }

internal fun Stub.callStart(me: User, to: String, video: Boolean): JsonObject {
    val t = user(to)?.takeIf { it.app && !it.bot } ?: fail(404, "no such user")
    if (t === me) fail(400, "can't call yourself")
    if (inCall(t.key) || inCall(me.key) || blockedBetween(me.key, t.key)) return obj("busy" to true)
    val call = CallState(hex(24), me.key, t.key, video)
    calls[call.id] = call
    push(t.key, ring(call))
    timer.schedule({
        lock.withLock {
            if (call.state == "ring") {
                end(call)
                for (k in listOf(call.from, call.to)) push(k, obj("type" to "missed", "call" to call.id))
            }
        }
    }, System.getProperty("fenterio.stub.ringMs")?.toLongOrNull() ?: RING_MS, TimeUnit.MILLISECONDS)
    return obj("call" to call.id, "title" to t.title, "ice" to emptyList<Any>())
}

/** accept / decline / hangup / sdp / ice / state, relayed to the other side. */
internal fun Stub.callSignal(me: User, id: String, type: String, data: String): JsonObject {
    val call = calls[id]?.takeIf { me.key == it.from || me.key == it.to } ?: fail(404, "no such call")
    val other = if (me.key == call.from) call.to else call.from
    when (type) {
        "accept" -> { if (me.key != call.to || call.state != "ring") fail(409, "not ringing"); call.state = "active" }
        "decline", "hangup" -> end(call)
        "sdp", "ice", "state" -> {}
        else -> fail(400, "unknown signal $type")
    }
    push(other, obj("type" to type, "call" to id, "data" to data))
    return obj("ok" to true, "ice" to emptyList<Any>())
}

/** since < 0 is a peek: the rings waiting now and the current seq, at once. Else events after since. */
internal fun Stub.callWait(me: User, since: Long): JsonObject {
    val box = inboxes.getOrPut(me.key) { Inbox() }
    if (since < 0) return obj("events" to calls.values.filter { it.to == me.key && it.state == "ring" }.map { ring(it) },
        "seq" to box.seq)
    val deadline = now() + WAIT_MS
    while (box.seq == since) {
        val left = deadline - now()
        if (left <= 0) break
        wake.await(left, TimeUnit.MILLISECONDS)
    }
    return obj("events" to box.events.filter { it.first > since }.map { it.second }, "seq" to box.seq)
}
