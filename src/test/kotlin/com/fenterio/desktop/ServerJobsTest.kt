/*
 * Drives LoginController, Store, Outbox and Net against the stub server that Stand starts, with
 * Stand's helpers acting as the game and as other users. Net.token and Outbox are process-wide, so
 * each test sets Net.token to the user it plays before calling into Store or Net. Each test that
 * launches work makes its own SupervisorJob scope on Dispatchers.Default and cancels it at the
 * end, so background loops don't run on into later tests.
 */
package com.fenterio.desktop

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** Sign-in, the chat list, a conversation and the Outbox against the chat server stand-in. */
class ServerJobsTest {
    /**
     * Touching the Stand object runs its init once per JVM, which starts the stub server on the
     * port of MeowConfig.API_BASE before any request.
     */
    init { Stand }

    /** [nick] entered and submitted; the code LoginController then shows. */
    private suspend fun shownCode(login: LoginController, nick: String): LoginStep.ShowCode {
        login.onNick(nick)
        login.submit()
        // The cast cannot fail, because first only returns a value that passed the ShowCode test.
        return login.step.first { it is LoginStep.ShowCode } as LoginStep.ShowCode
    }

    @Test fun signInThroughTheGameConfirmation() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val login = LoginController(scope)
        login.onNick("ab")
        login.submit()
        assertEquals("Ник слишком короткий", (login.step.value as LoginStep.EnterNick).error)
        val shown = shownCode(login, "dora${System.nanoTime() % 1000}")
        Stand.game("confirm", shown.code)
        // until re-checks every 100 ms and times out after 10 s by default.
        Stand.until { login.step.value is LoginStep.Success }
        assertTrue(Net.token.isNotEmpty())
        // Cancelling the scope stops the controller's polling of the code.
        scope.cancel()
    }

    @Test fun aDeniedCodeEndsOnDenied() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val login = LoginController(scope)
        val shown = shownCode(login, "eve${System.nanoTime() % 1000}")
        Stand.game("deny", shown.code)
        Stand.until { login.step.value is LoginStep.Denied }
        // back from Denied returns to nick entry with the same nick filled in.
        login.back()
        assertEquals(shown.nick, (login.step.value as LoginStep.EnterNick).nick)
        scope.cancel()
    }

    @Test fun aCodeLeftByNewCodeOrBackNoLongerCounts() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val login = LoginController(scope)
        val first = shownCode(login, "fay${System.nanoTime() % 1000}")
        login.newCode()
        // The step may still hold the first code when collection starts, so without the code !=
        // first.code test, first could return that old code at once.
        val second = login.step.first { it is LoginStep.ShowCode && it.code != first.code } as LoginStep.ShowCode
        login.back()
        Stand.game("deny", first.code)
        // After back(), neither answer may move the controller, whether to the abandoned first
        // code or to the second code that was left.
        Stand.game("confirm", second.code)
        // Longer than one poll of the codes.
        delay(2500)
        assertEquals(LoginStep.EnterNick(second.nick), login.step.value)
        scope.cancel()
    }

    @Test fun theChatListAndConversationFollowTheOtherSide() = runBlocking {
        val (ann, annToken) = Stand.user("ann")
        val (bob, bobToken) = Stand.user("bob")
        Stand.send(bobToken, ann, "привет")
        // Going offline makes the stub record when bob was last seen, which the last assertions
        // rely on.
        Stand.http("POST", "/presence", """{"online":false}""", bobToken)
        // Store makes its requests with whatever Net.token holds, so ann's token must be set
        // first.
        Net.token = annToken
        val store = Store()
        val chats = store.chats().first { list -> list.any { it.nick.equals(bob, true) } }
        val chat = chats.first { it.nick.equals(bob, true) }
        assertEquals("привет", chat.last)
        assertEquals(1, chat.unread)
        val conv = store.conversation(bob).first { it.messages.isNotEmpty() }
        assertEquals(listOf("привет"), conv.messages.map { it.body })
        assertTrue(conv.firstUnread > 0)
        // A poll answered "nothing changed" keeps when the offline bob was last seen.
        val again = store.conversation(bob).first { it.same }
        assertEquals(conv.lastSeen, again.lastSeen)
        assertTrue(again.lastSeen > 0)
    }

    @Test fun outboxSendsTextsAndChunkedFilesAndKeepsItsQueueOnDisk() = runBlocking {
        val (_, annToken) = Stand.user("ann")
        val (bob, _) = Stand.user("bob")
        Net.token = annToken
        val lanes = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The byte pattern cycles 0..255, so a chunk that is reordered, repeated or dropped makes
        // the final contentEquals fail.
        val file = File.createTempFile("big", ".bin").apply { writeBytes(ByteArray(1_300_000) { it.toByte() }) }
        Outbox.add(Outgoing(-1, bob, "hi", at = 1))
        Outbox.add(Outgoing(-2, bob, "", kind = "file", local = file.path, name = "big.bin", size = file.length(), at = 2))
        // The file is read before any lane starts, so this checks that add itself wrote the queue,
        // in order. The filter drops items left by other tests in the shared Outbox.
        val kept = Json.decodeFromString<List<Outgoing>>(File(Outbox.dir, "queue.json").readText())
        assertEquals(listOf(-1L, -2L), kept.map { it.id }.filter { it in listOf(-1L, -2L) })
        lanes.launch(block = textLane())
        lanes.launch(block = mediaLane())
        // sentAs > 0 means the server has assigned each item an id. The limit is 20 s to leave
        // room for the upload.
        Stand.until(20_000) { Outbox.items.value.filter { it.id in listOf(-1L, -2L) }.all { it.sentAs > 0 } }
        val conv = Net.conversation(bob)!!
        assertEquals(listOf("hi", ""), conv.messages.map { it.body })
        val sent = conv.messages.last()
        assertEquals("file" to 1_300_000L, sent.kind to sent.size)
        val back = File.createTempFile("back", ".bin")
        // The progress callback is ignored. Only the true result and the bytes are checked.
        assertTrue(Net.download(sent.media, back) {})
        assertTrue(back.readBytes().contentEquals(file.readBytes()))
        lanes.cancel()
    }

    @Test fun errorPathsTheClientHandles() = runBlocking {
        val (_, token) = Stand.user("ann")
        Net.token = token
        // 404 for an upload the server does not know, 409 with its count for a wrong offset.
        assertEquals(-1L, Net.uploadStatus("nope"))
        val id = Net.uploadStart(10, "a.txt", false, 0, 0, 0, null)
        // A fresh upload has received nothing, so a chunk at 5 gets back the 0 the server holds.
        assertEquals(0L, Net.uploadChunk(id, 5, 5, ByteArray(5).inputStream()) {})
        // A token the server does not know expires the session.
        Net.token = "stale"
        assertEquals(null, Net.chatsSince(""))
        assertEquals("stale", Net.expiredSession.value)
    }
}
