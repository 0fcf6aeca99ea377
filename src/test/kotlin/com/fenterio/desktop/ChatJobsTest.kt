/*
 * Drives ChatController, and once ChatPane, through whole chat tasks against the server that Stand
 * runs, checking results in the controller's state flows and by reading the server back over HTTP.
 * Each test creates users with Stand.user, sets Net.token to act as one of them and opens a
 * controller on the shared coroutine scope, then waits with Stand.until until asynchronous state
 * settles. Net.token is one shared setting, so a switch between users must come before the call
 * that should carry it; open() sets it before building the controller. The text and media lanes
 * run on the same scope, which stop() cancels after a test.
 */
package com.fenterio.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Jobs 9–18 of the chat pane, through ChatController as ChatPane joins it, against the stand-in. */
class ChatJobsTest {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the lanes and every other
     * coroutine the tests launch here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val json = Json { ignoreUnknownKeys = true }

    init {
        // Referencing Stand forces its object to initialise before the lanes start or any test
        // touches it.
        Stand
        // The lanes run on the same scope as every controller, so stop() ends them together.
        scope.launch(block = textLane())
        scope.launch(block = mediaLane())
    }

    /**
     * Cancelling ends the lanes, the controllers' coroutines and any collectors the tests
     * launched.
     */
    @AfterTest fun stop() = scope.cancel()

    /** The pane for [peer] as [token]'s user sees it. */
    private fun open(peer: String, token: String, store: Store = Store()): ChatController {
        Net.token = token
        return ChatController(store, peer, scope)
    }

    /** The chat with [with] as [token]'s user reads it from the server. */
    private fun seen(token: String, with: String): List<MsgView> = json.decodeFromJsonElement(
        Json.parseToJsonElement(Stand.http("GET", "/messages?with=$with", "", token)).jsonObject["messages"]!!)

    /**
     * Keeps only entries with a positive id, which the tests treat as messages the server has
     * accepted.
     */
    private fun serverMsgs(c: ChatController) = c.messages.value.filter { it.id > 0 }

    @Test fun openingAChatLoadsPagesUnreadAnchorPresenceAndKeepsTheDraft() = runBlocking {
        val (ann, annToken) = Stand.user("ann")
        val (bob, bobToken) = Stand.user("bob")
        // Sent in parallel, so server ids need not follow the m-numbers; sorting the ids gives the
        // server order.
        val ours = (0..300).map { async(Dispatchers.IO) { Stand.send(annToken, bob, "m$it") } }.awaitAll()
        val first = Stand.send(bobToken, ann, "один")
        val all = ours.sorted() + first + Stand.send(bobToken, ann, "два")
        Stand.http("POST", "/presence", """{"online":true}""", bobToken)
        Stand.http("POST", "/typing", """{"to":"$ann"}""", bobToken)
        val c = open(bob, annToken)
        // 301 of ann's messages plus 2 of bob's make 303; the first page holds the newest 300, so
        // loadOlder must bring exactly the 3 oldest.
        Stand.until { c.messages.value.size == 300 && c.conversation.value.typing && c.conversation.value.online }
        // Only bob's messages are unread for ann, so the anchor is the first of them.
        assertEquals(first, c.unreadFrom.value)
        c.loadOlder()
        Stand.until { c.messages.value.size == 303 }
        assertEquals(all, c.messages.value.map { it.id })
        // New messages push the slice's oldest out; with older pages held they stay in the list.
        val more = listOf(Stand.send(bobToken, ann, "три"), Stand.send(bobToken, ann, "четыре"))
        // Two more arrive on top of the 303 already held, giving 305.
        Stand.until { c.messages.value.size == 305 }
        assertEquals(all + more, c.messages.value.map { it.id })
        c.onDraft("черновик")
        // A new controller with a new Store reads the same draft, so the draft is kept outside
        // both.
        assertEquals("черновик", open(bob, annToken).draft.value)
        c.onDraft("")
    }

    @Test fun textIsSentAndAFailedSendIsRetried() = runBlocking {
        val (ann, annToken) = Stand.user("ann")
        val (bob, bobToken) = Stand.user("bob")
        val c = open(bob, annToken)
        c.onDraft("привет")
        c.send()
        // send() empties the composer at once, before the server answers.
        assertEquals("", c.draft.value)
        Stand.until { seen(bobToken, ann).map { it.body } == listOf("привет") }
        // A token the server does not accept makes the next send fail, which must leave a failed
        // entry holding the text.
        Net.token = "refused"
        c.onDraft("снова")
        c.send()
        Stand.until { c.messages.value.any { it.body == "снова" && it.failed } }
        Net.token = annToken
        // retry goes out with whatever Net.token holds now, so ann's token is restored first.
        c.retry(c.messages.value.first { it.failed })
        Stand.until { serverMsgs(c).map { it.body } == listOf("привет", "снова") }
        assertTrue(c.messages.value.none { it.failed || it.pending })
    }

    @Test fun aPhotoGoesOutWithTheCaption() = runBlocking {
        val (_, annToken) = Stand.user("ann")
        val (bob, _) = Stand.user("bob")
        val c = open(bob, annToken)
        c.onDraft("кот")
        // prepareImage is expected to give a result, hence !!; the 64×48 size must come back as
        // the photo's w and h, with the draft as caption.
        c.sendPhoto(prepareImage(BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB))!!)
        Stand.until { serverMsgs(c).any { it.photo } }
        val p = serverMsgs(c).single()
        assertEquals(listOf<Any>("кот", 64, 48), listOf(p.body, p.w, p.h))
        // A fetch cut off with the bubble that asked for it leaves the photo for the next one.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { Photos.ensure(p.media) }.cancelAndJoin()
        Photos.ensure(p.media)
        assertTrue(Photos.of(p.media) != null)
    }

    @Test fun filesAndVideosUploadWithProgressAndEmptyFilesAreRefused() = runBlocking {
        val (_, annToken) = Stand.user("ann")
        val (bob, _) = Stand.user("bob")
        val c = open(bob, annToken)
        val dir = Files.createTempDirectory("send").toFile()
        val refused = AtomicBoolean()
        // The lambda records the refusal of the empty file, the only one of the three not expected
        // on the server.
        c.sendFile(File(dir, "empty.bin").apply { createNewFile() }) { refused.set(true) }
        val progressed = AtomicBoolean()
        val watch = scope.launch {
            // Collecting every emitted list catches a progress strictly between 0 and 1 even if
            // brief; the 1.2 MB clip gives the upload room for such a value.
            c.messages.collect { l -> if (l.any { it.progress > 0f && it.progress < 1f }) progressed.set(true) }
        }
        c.sendFile(File(dir, "clip.mp4").apply { writeBytes(ByteArray(1_200_000) { it.toByte() }) })
        c.sendFile(File(dir, "notes.txt").apply { writeText("заметки") })
        // 20 s allows for the 1.2 MB upload.
        Stand.until(20_000) { serverMsgs(c).size == 2 }
        watch.cancel()
        // The .mp4 is expected to arrive as video and the .txt as a plain file.
        assertEquals(setOf("video" to "clip.mp4", "file" to "notes.txt"), serverMsgs(c).map { it.kind to it.name }.toSet())
        assertTrue(progressed.get(), "no upload progress shown")
        assertTrue(refused.get())
    }

    @Test fun aVoiceNoteArrivesAndDecodes() = runBlocking {
        val (_, annToken) = Stand.user("ann")
        val (bob, _) = Stand.user("bob")
        val c = open(bob, annToken)
        c.onDraft("текст")
        // 12 000 samples of a sine at amplitude 6000, well inside the Short range.
        val pcm = ShortArray(12_000) { (6000 * Math.sin(it / 10.0)).toInt().toShort() }
        // The frame goes out with a duration of 500 ms, which decodeVoice must report back from
        // the stored media.
        c.sendVoice(VoiceCodec.encode(pcm, pcm.size), 500)
        Stand.until { serverMsgs(c).any { it.voice } }
        assertEquals(500L, decodeVoice(Net.media(serverMsgs(c).single().media)!!)!!.millis)
        // Unlike a text send, the voice note leaves the draft in the composer.
        assertEquals("текст", c.draft.value)
    }

    @Test fun replyEditReactPinSelectForwardAndDelete() = runBlocking {
        val (ann, annToken) = Stand.user("ann")
        val (bob, bobToken) = Stand.user("bob")
        val (carol, carolToken) = Stand.user("carol")
        Stand.send(bobToken, ann, "вопрос")
        val c = open(bob, annToken)
        Stand.until { c.messages.value.isNotEmpty() }
        // single() also checks that nothing else arrived in the chat.
        val q = c.messages.value.single()
        c.reply(q)
        c.onDraft("ответ")
        c.send()
        // send() clears the reply target as soon as it is called.
        assertNull(c.replyTo.value)
        Stand.until { serverMsgs(c).size == 2 }
        val a = serverMsgs(c).last()
        assertEquals(q.id, a.reply?.id)
        // Up arrow in an empty composer.
        assertTrue(c.editLast())
        assertEquals("ответ", c.draft.value)
        c.onDraft("ответ!")
        c.send()
        Stand.until { seen(bobToken, ann).any { it.id == a.id && it.body == "ответ!" && it.edited } }
        // A second tap on our reaction takes it back.
        c.react(q, "👍")
        Stand.until { seen(bobToken, ann).first { it.id == q.id }.reactions == listOf(ReactionView("👍", 1)) }
        // The count matches on both sides, but only ann's view marks the reaction as her own.
        Stand.until { c.messages.value.first { it.id == q.id }.reactions == listOf(ReactionView("👍", 1, true)) }
        // Passes the refreshed message, which now carries ann's reaction, so this tap takes it
        // back.
        c.react(c.messages.value.first { it.id == q.id }, "👍")
        Stand.until { seen(bobToken, ann).first { it.id == q.id }.reactions.isEmpty() }
        c.pin(q.id, true)
        Stand.until { c.conversation.value.pinned?.id == q.id }
        c.toggleSelect(q)
        c.toggleSelect(a)
        assertEquals(setOf(q.id, a.id), c.selected.value)
        val forwarded = CompletableDeferred<Unit>()
        // forward reports completion through the callback, so the test waits on a deferred rather
        // than polling.
        c.forward(c.selected.value, carol) { forwarded.complete(Unit) }
        withTimeout(10_000) { forwarded.await() }
        assertTrue(c.selected.value.isEmpty())
        assertEquals(listOf("вопрос", "ответ!"), seen(carolToken, ann).map { it.body })
        assertTrue(seen(carolToken, ann).all { it.forward.isNotEmpty() })
        // q is deleted for ann only and a for everyone: both leave ann's view and are marked dying
        // meanwhile, while bob keeps q and loses a.
        c.delete(listOf(q.id), forAll = false)
        c.delete(listOf(a.id), forAll = true)
        assertEquals(setOf(q.id, a.id), c.dying.value)
        Stand.until { c.messages.value.isEmpty() && seen(annToken, bob).isEmpty() }
        assertEquals(listOf("вопрос"), seen(bobToken, ann).map { it.body })
    }

    @Test fun inChatSearchWalksTheHitsAndWraps() = runBlocking {
        val (ann, annToken) = Stand.user("ann")
        val (bob, bobToken) = Stand.user("bob")
        val ids = listOf("кот один", "собака", "Кот два").map { Stand.send(bobToken, ann, it) }
        val c = open(bob, annToken)
        Stand.until { c.messages.value.size == 3 }
        c.openSearch()
        c.onSearch("кот")
        Stand.until { c.hits.value.size == 2 }
        // Matching ignores case, so Кот два counts; hits run newest first, ids[2] before ids[0].
        assertEquals(listOf(ids[2], ids[0]), c.hits.value)
        // With two hits nextHit wraps: 0 to 1, 1 back to 0 past the end, and 0 to 1 going down.
        c.nextHit(1)
        assertEquals(1, c.hit.value)
        c.nextHit(1)
        assertEquals(0, c.hit.value)
        c.nextHit(-1)
        assertEquals(1, c.hit.value)
        c.closeSearch()
        Stand.until { c.hits.value.isEmpty() }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun aClickedMentionOpensTheNameAsSearchDoes() = runComposeUiTest {
        val (_, annToken) = Stand.user("ann")
        val (bob, _) = Stand.user("bob")
        Stand.send(annToken, bob, "@$bob")
        Net.token = annToken
        var opened: String? = null
        setContent { MeowTheme { ChatPane(Store(), bob, 0L, { opened = it }, {}, { _, _ -> }) } }
        // Waits for the message to render, since onNodeWithText would fail at once otherwise.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("@$bob").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("@$bob").performClick()
        waitUntil(timeoutMillis = 10_000) { opened != null }
        assertEquals("@$bob", opened)
    }

    @Test fun aReceivedFileDownloadsWithProgress() = runBlocking {
        val (ann, annToken) = Stand.user("ann")
        val (bob, bobToken) = Stand.user("bob")
        // Uploads raw bytes as notes.txt, then sends a message carrying only the returned media
        // key.
        val key = Json.parseToJsonElement(Stand.http("POST", "/media?name=notes.txt", "содержимое", bobToken))
            .jsonObject["key"]!!.jsonPrimitive.content
        Stand.http("POST", "/messages/send", """{"to":"$ann","body":"","replyTo":0,"media":"$key"}""", bobToken)
        val c = open(bob, annToken)
        Stand.until { c.messages.value.any { it.file } }
        var got = 0f
        // download reports progress through the lambda; the last value must be 1f, and the file
        // keeps its uploaded name and content.
        val f = download(c.messages.value.single()) { got = it }!!
        assertEquals("notes.txt" to "содержимое", f.name to f.readText())
        assertEquals(1f, got)
    }

    @Test fun blockMuteAndClearReachTheServer() = runBlocking {
        val (ann, annToken) = Stand.user("ann")
        val (bob, bobToken) = Stand.user("bob")
        Stand.send(bobToken, ann, "привет")
        val store = Store()
        val c = open(bob, annToken, store)
        // Keeps store.chats() collected for the whole test; the mute check below reads store.known
        // from the same store.
        scope.launch { store.chats().collect {} }
        c.block(true)
        Stand.until { c.conversation.value.blocked && !c.conversation.value.canText }
        // Bob's side of the chat reports blockedMe, and his send is answered with a reply that
        // mentions blocked.
        val theirs = Json.parseToJsonElement(Stand.http("GET", "/messages?with=$ann", "", bobToken)).jsonObject
        assertEquals("true", theirs["blockedMe"]!!.jsonPrimitive.content)
        assertTrue(Stand.http("POST", "/messages/send", """{"to":"$ann","body":"эй","replyTo":0,"media":""}""", bobToken).contains("blocked"))
        c.block(false)
        Stand.until { !c.conversation.value.blocked }
        Stand.send(bobToken, ann, "снова")
        Stand.until { c.messages.value.map { it.body } == listOf("привет", "снова") }
        c.mute(true)
        Stand.until { store.known.value.orEmpty().any { it.nick.equals(bob, true) && it.muted } }
        val cleared = CompletableDeferred<Unit>()
        // clear signals completion through its callback; forAll also empties bob's copy.
        c.clear(forAll = true) { cleared.complete(Unit) }
        withTimeout(10_000) { cleared.await() }
        Stand.until { c.messages.value.isEmpty() }
        assertTrue(seen(bobToken, ann).isEmpty())
    }

    @Test fun aChannelIsJoinedAndAPostOpensItsDiscussion() = runBlocking {
        val (_, annToken) = Stand.user("ann")
        val (_, bobToken) = Stand.user("bob")
        Net.token = annToken
        // The first of the pair is used as the channel; !! fails the test if it is null.
        val channel = Net.createChannel("Новости", "", "").first!!
        Net.openDiscussion(channel)!!
        Stand.send(annToken, channel, "пост")
        val c = open(channel, bobToken)
        Stand.until { c.messages.value.isNotEmpty() }
        assertFalse(c.conversation.value.joined)
        val refused = AtomicBoolean()
        // The lambda records a refusal, so it must stay unset once bob has joined.
        c.join { refused.set(true) }
        Stand.until { c.conversation.value.joined }
        assertFalse(refused.get())
        var opened: Pair<String, Long>? = null
        val post = c.messages.value.single()
        // Builds the action with the post and current conversation and invokes it at once; it
        // reports the discussion group and thread through the callback.
        OpenDiscussionAction(c.store, { g, t -> opened = g to t }, post, mutableStateOf(c.conversation.value), channel,
            mutableStateOf(null))()
        val (group, thread) = opened!!
        assertTrue(thread > 0)
        // The thread id is the post's copy in the group, which bob can read.
        assertEquals("пост", seen(bobToken, group).single { it.id == thread }.body)
    }

    @Test fun aBotAnswersACommandAndSupportOpensATicketChat() = runBlocking {
        val (_, annToken) = Stand.user("ann")
        val c = open("@fenterio", annToken)
        SendCommandAction(c.store, "@fenterio", "/online")()
        // The bot's answer is found as a message not ours that starts with В сети:.
        Stand.until { c.messages.value.any { !it.mine && it.body.startsWith("В сети:") } }
        var ticket = ""
        val creating = mutableStateOf(true)
        // The action is expected to set creating to false once done and pass the new chat's name
        // to the callback.
        CreateTicketAction({ ticket = it }, creating, mutableStateOf(null))()
        assertFalse(creating.value)
        val t = open(ticket, annToken)
        Stand.until { t.conversation.value.ticketNumber > 0 }
        assertTrue(t.conversation.value.ticketMine && t.messages.value.isNotEmpty())
        // Staff press the ticket's button under @console's /reports and get the ticket back.
        val console = open("@console", Stand.signIn("alice").second)
        SendCommandAction(console.store, "@console", "/reports")()
        Stand.until { console.messages.value.any { it.actions.isNotEmpty() } }
        val number = t.conversation.value.ticketNumber
        // Each action is a list whose second element is the command; this ticket's button carries
        // open: and its number.
        val button = console.messages.value.last { it.actions.isNotEmpty() }.actions.first { it[1] == "open:$number" }
        // The lambda sends the button's command back to @console, as a press in the pane would.
        BotCommandAction({ cmd -> scope.launch { SendCommandAction(console.store, "@console", cmd)() } }, button)()
        Stand.until { console.messages.value.any { it.body == "Заявка #$number открыта: $ticket" } }
    }
}
