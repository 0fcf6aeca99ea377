package com.fenterio.desktop

import androidx.compose.runtime.mutableStateOf
import dev.onvoid.webrtc.RTCPeerConnectionState
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Friends and calls against the chat server stand-in; the other side is played over plain HTTP. */
class FriendsCallsJobsTest {
    /** The other user, with its own token and its own call events read by long poll. */
    private class Other(prefix: String) {
        val nick: String
        val token: String
        init { Stand.user(prefix).let { nick = it.first; token = it.second } }
        private var since = 0L
        private val queued = ArrayDeque<JsonObject>()

        fun post(path: String, body: String) = Json.parseToJsonElement(Stand.http("POST", path, body, token)).jsonObject
        fun call(to: String, video: Boolean) = post("/calls/start", """{"to":"$to","video":$video}""").s("call")
        fun signal(call: String, type: String, data: String = "") =
            post("/calls/signal", """{"call":"$call","type":"$type","data":${JsonPrimitive(data)}}""")

        /** One long poll: this user's call events since the last one. */
        fun poll(): List<JsonObject> {
            val r = Json.parseToJsonElement(Stand.http("GET", "/calls/wait?since=$since", "", token)).jsonObject
            since = r["seq"]!!.jsonPrimitive.long
            return r["events"]!!.jsonArray.map { it.jsonObject }
        }

        /** The next call event of [type], skipping others; fails after about 10 s. */
        fun next(type: String): JsonObject {
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                val e = queued.removeFirstOrNull()
                if (e == null) queued.addAll(poll()) else if (e.s("type") == type) return e
            }
            error("no $type event for $nick")
        }
    }

    companion object {
        /** The client's own user: Calls listens with one token for the whole class. */
        val me by lazy { Stand.user("me") }
        fun JsonObject.s(k: String) = this[k]!!.jsonPrimitive.content
    }

    @BeforeTest fun signIn() = runBlocking<Unit> {
        Net.token = me.second
        Calls.listen()
        Stand.until { Calls.ui == null }
    }

    /** A failed test leaves no call behind. */
    @AfterTest fun hangUp() { Calls.hangup() }

    @Test fun friendsRequestAcceptRemoveAndAnswer() = runBlocking<Unit> {
        val ann = Other("ann")
        val note = mutableStateOf("")
        val field = mutableStateOf(ann.nick)
        sendFriendRequest(ann.nick, note, field)
        assertEquals("Запрос отправлен" to "", note.value to field.value)
        assertEquals("sent", Friends.stateOf(ann.nick.uppercase()))
        ann.post("/friends/accept", """{"nick":"${me.first}"}""")
        Friends.refresh()
        assertEquals("friend", Friends.stateOf(ann.nick))
        assertTrue(Friends.state.value.friends.single { it.nick == ann.nick }.app)
        removeFriend(ann.nick)
        assertEquals("none", Friends.stateOf(ann.nick))
        // A request from the other side: declined, then answered by a request of ours.
        ann.post("/friends/request", """{"nick":"${me.first}"}""")
        Friends.refresh()
        assertEquals("asks", Friends.stateOf(ann.nick))
        assertEquals("removed", Friends.act("decline", ann.nick))
        assertEquals("none", Friends.stateOf(ann.nick))
        ann.post("/friends/request", """{"nick":"${me.first}"}""")
        sendFriendRequest(ann.nick, note, field)
        assertEquals("Теперь вы друзья", note.value)
        assertEquals("friend", Friends.stateOf(ann.nick))
        sendFriendRequest("nobody${System.nanoTime() % 100000}", note, field)
        assertEquals("Игрок не найден", note.value)
    }

    @Test fun callsRingDeclineAcceptToggleAndHangUp() = runBlocking<Unit> {
        val bob = Other("bob")
        val rings = mutableListOf<Pair<String, Boolean>>()
        Calls.onRing = { title, video -> rings += title to video }
        val first = bob.call(me.first, true)
        // onRing runs on the listening thread just after ui is set.
        Stand.until { Calls.ui?.id == first && rings.isNotEmpty() }
        val ringing = Calls.ui!!
        assertEquals(listOf(bob.nick to true), rings)
        assertTrue(ringing.incoming && ringing.video && ringing.phase == CallUi.Phase.Ringing)
        Calls.decline()
        assertNull(Calls.ui)
        bob.next("decline")

        val second = bob.call(me.first, false)
        Stand.until { Calls.ui?.id == second }
        Calls.accept()
        assertEquals(CallUi.Phase.Connecting, Calls.ui!!.phase)
        bob.next("accept")
        Calls.toggleMic()
        assertFalse(Calls.ui!!.mic)
        assertTrue("\"mic\":false" in bob.next("state").s("data"))
        Calls.toggleCam()
        Stand.until { Calls.ui?.note == "Камера не найдена" }
        assertFalse(Calls.ui!!.cam)
        bob.signal(second, "state", """{"cam":true,"screen":false,"mic":false}""")
        Stand.until { Calls.ui?.theirCam == true }
        assertFalse(Calls.ui!!.theirScreen || Calls.ui!!.theirMic)
        Calls.hangup()
        assertNull(Calls.ui)
        bob.next("hangup")
    }

    /**
     * [other]'s media for [call]: a second RtcPeer whose sdp and candidates go over HTTP; [up] on CONNECTED.
     * It drops our candidates (it learns our address from our checks), so connecting needs ours to apply theirs.
     */
    private fun CoroutineScope.play(other: Other, call: String, up: AtomicBoolean): RtcPeer {
        val peer = RtcPeer(emptyList(), onCandidate = { c -> launch { other.signal(call, "ice", c) } },
            onState = { if (it == RTCPeerConnectionState.CONNECTED) up.set(true) })
        launch {
            while (isActive) for (e in other.poll()) if (e.s("type") == "sdp") {
                val sdp = e.s("data")
                if ("\"offer\"" in sdp) other.signal(call, "sdp", peer.answer(sdp)) else peer.setRemote(sdp)
            }
        }
        return peer
    }

    @Test fun bothSidesReachActiveOverLoopbackEitherWay() = runBlocking<Unit> {
        val side = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // We call: our offer, their answer; they hang up.
        val bob = Other("bob")
        Calls.start(bob.nick, bob.nick, false)
        val out = bob.next("ring").s("call")
        Stand.until { Calls.ui?.id == out }
        val bobUp = AtomicBoolean(false)
        val answering = side.play(bob, out, bobUp)
        bob.signal(out, "accept")
        Stand.until(20_000) { Calls.ui?.phase == CallUi.Phase.Active && bobUp.get() }
        assertTrue(Calls.ui!!.since > 0)
        bob.signal(out, "hangup")
        Stand.until { Calls.ui?.phase == CallUi.Phase.Ended }
        assertEquals("Звонок завершён", Calls.ui!!.note)
        Stand.until { Calls.ui == null }
        // They call: their offer, our answer. Their offer and candidates come before our connection
        // exists, as they do to a freshly started copy, and wait for it.
        val cat = Other("cat")
        val inc = cat.call(me.first, false)
        Stand.until { Calls.ui?.id == inc }
        val catUp = AtomicBoolean(false)
        val offering = side.play(cat, inc, catUp)
        offering.openLines()
        cat.signal(inc, "sdp", offering.offer())
        delay(500)
        Calls.accept()
        Stand.until(20_000) { Calls.ui?.phase == CallUi.Phase.Active && catUp.get() }
        side.cancel()
        answering.close()
        offering.close()
    }

    @Test fun aBusyCalleeOrADeclineEndsTheOutgoingCallWithItsNote() = runBlocking<Unit> {
        val bob = Other("bob")
        val cat = Other("cat")
        val held = bob.call(cat.nick, false)
        Calls.start(bob.nick, bob.nick, false)
        Stand.until { Calls.ui?.phase == CallUi.Phase.Ended }
        assertEquals("Абонент занят", Calls.ui!!.note)
        bob.signal(held, "hangup")
        Stand.until { Calls.ui == null }

        Calls.start(bob.nick, bob.nick, true)
        val call = bob.next("ring").s("call")
        Stand.until { Calls.ui?.id == call }
        bob.signal(call, "decline")
        Stand.until { Calls.ui?.phase == CallUi.Phase.Ended }
        assertEquals("Абонент отклонил звонок", Calls.ui!!.note)
    }

    @Test fun anUnansweredRingEndsAsMissedEitherWay() = runBlocking<Unit> {
        // The stand-in ends a ring unanswered after fenterio.stub.ringMs (30 s by default).
        System.setProperty("fenterio.stub.ringMs", "1500")
        try {
            val bob = Other("bob")
            Calls.start(bob.nick, bob.nick, false)
            Stand.until { Calls.ui?.phase == CallUi.Phase.Ended }
            assertEquals("Абонент не ответил", Calls.ui!!.note)
            Stand.until { Calls.ui == null }
            bob.call(me.first, false)
            Stand.until { Calls.ui?.phase == CallUi.Phase.Ringing }
            Stand.until { Calls.ui?.phase == CallUi.Phase.Ended }
            assertEquals("Пропущенный звонок", Calls.ui!!.note)
        } finally {
            System.clearProperty("fenterio.stub.ringMs")
        }
    }

    @Test fun aSummaryStaysItsFullTimeWhenAnEarlierCallEndedJustBefore() = runBlocking<Unit> {
        val bob = Other("bob")
        val cat = Other("cat")
        val ring = cat.call(me.first, false)
        Stand.until { Calls.ui?.id == ring }
        Calls.decline()
        cat.next("decline")
        bob.call(cat.nick, false)
        delay(1000)
        Calls.start(bob.nick, bob.nick, false)
        Stand.until { Calls.ui?.phase == CallUi.Phase.Ended }
        // Past the declined call's 1.8 s (it ended over a second before this one), well within this one's.
        delay(900)
        assertEquals("Абонент занят", Calls.ui?.note)
    }
}
