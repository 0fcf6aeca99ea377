/*
 * Drives the home-screen jobs end to end against Stand: each test makes fresh accounts with
 * Stand.user or Stand.signIn, points the shared Net.token at one of them, then calls app functions
 * such as Session.save, runSearch, toggleMuted or settingsPaneSaveName directly and checks both
 * the states they set and what Net reads back. Net.token, Session, Links and the stored
 * Preferences live for the whole process, so each test sets the token it needs and restores any
 * setting it changes. The link tests need the lazy claim in the companion to run before any second
 * claim in the run. The last test builds LoginScreen in a Compose UI test and polls the game's
 * code list until the code appears.
 */
package com.fenterio.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.prefs.Preferences
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The start, sign-in's follow-up, sign-out, links, the chat list, search and settings (jobs 1–8). */
class HomeJobsTest {
    /**
     * Referencing the Stand object forces its initializer to run when the test instance is built,
     * before any test body uses it.
     */
    init { Stand }

    /**
     * The lazy value is computed once per run, on its first read, so whichever test reads it first
     * makes the one claim that can succeed.
     */
    companion object {
        /** This test run is the first copy: it holds the link port (fenterio.port) for the whole run. */
        val main by lazy { Links.claim(null) }
    }

    /** A second start handing [link] to the first copy; waits until the first copy has read it. */
    private suspend fun handOn(link: String?) {
        // Reading main first makes sure the first claim has already happened; otherwise the claim
        // below would be the first one and return true.
        assertTrue(main)
        // The wake count is taken before the claim, so only a read caused by this hand-off can end
        // the wait, not an earlier one.
        val before = Links.wake
        // A refused claim means another copy already holds the port, so this start passes the link
        // on instead.
        assertFalse(Links.claim(link))
        Stand.until { Links.wake > before }
    }

    @Test fun oneCopyHoldsTheLinkPortAndTheStoredSessionComesBack() = runBlocking {
        // A start with no link still wakes the first copy.
        handOn(null)
        // What sign-in stored comes back on the next start.
        val (nick, token) = Stand.user("back")
        Net.token = token
        Session.save(nick)
        // The token is cleared so that load has to bring it back from the stored session rather
        // than finding it still set.
        Net.token = ""
        assertEquals(nick, Session.load())
        assertEquals(token, Net.token)
    }

    @Test fun afterSignInThisDeviceIsTheCurrentSession() = runBlocking {
        val (nick, token) = Stand.user("dev")
        // The nick then has two sessions, one from Stand.user and one from this sign-in, so the
        // device fields must land on the one marked current for this token.
        Stand.signIn(nick)
        Net.token = token
        // Main.kt's follow-up to LoginScreen's success.
        Session.save(nick)
        assertTrue(Net.setDevice("desk", "FenteRio " + MeowConfig.VERSION, "Linux 6"))
        val list = Net.sessions()!!
        assertEquals(2, list.size)
        val cur = list.single { it.current }
        assertEquals(listOf("desk", "FenteRio " + MeowConfig.VERSION, "Linux 6"), listOf(cur.device, cur.app, cur.os))
    }

    @Test fun signingOutRefusesTheTokenAndForgetsTheSession() = runBlocking {
        val (ann, token) = Stand.user("out")
        val (_, bobToken) = Stand.user("bob")
        Stand.send(bobToken, ann, "hi")
        Net.token = token
        Session.save(ann)
        val store = Store()
        // Waiting for Bob's chat to appear gives the store something that clear must drop.
        store.chats().first { it.isNotEmpty() }
        // SettingsPane's onLogout as Main.kt joins it.
        assertTrue(Net.logout(Net.token))
        Session.clear(); store.clear()
        assertEquals("", Net.token)
        assertNull(Session.load())
        assertNull(store.known.value)
        // Setting the old token again and getting no profile shows the server refuses it, not only
        // that the client forgot it.
        Net.token = token
        assertNull(Net.profile())
    }

    @Test fun deepLinksOpenAChatOrAnInviteAndForeignOnesAreDropped() = runBlocking {
        suspend fun arrive(link: String): Pair<String?, String?> {
            // Both results are reset before each arrival, so a dropped link cannot report what the
            // previous link set.
            Links.peer = null; Links.join = null
            handOn(link)
            return Links.peer to Links.join
        }
        assertEquals("anna_b" to null, arrive("fenterio://u/anna_b"))
        // Example: "%20" is decoded to a space and the trailing slash is ignored, giving "Anna B".
        assertEquals("Anna B" to null, arrive("fenterio://u/Anna%20B/"))
        assertEquals(null to "AbCd1234", arrive("fenterio://join/AbCd1234"))
        // Another scheme, an empty nick, a short code, an escaped code: nothing opens.
        for (bad in listOf("https://u/anna_b", "fenterio://u/", "fenterio://join/Ab12", "fenterio://join/AbCd%201234"))
            assertEquals(null to null, arrive(bad), bad)
    }

    @Test fun aNoticeFollowsUnreadGrowthOfUnmutedChats() = runBlocking<Unit> {
        val (ann, annToken) = Stand.user("ann")
        val (bob, bobToken) = Stand.user("bob")
        val (cid, cidToken) = Stand.user("cid")
        Stand.send(bobToken, ann, "one")
        Stand.send(cidToken, ann, "quiet")
        Net.token = annToken
        assertTrue(Net.chatPrefs(cid, muted = true))
        val store = Store()
        val first = store.chats().first { it.size == 2 }
        // With no earlier state the first list only seeds, so nothing is reported.
        assertEquals(emptyList(), grown(null, first))
        // A snapshot of unread counts per nick, which grown compares the next list against.
        val seen = first.associate { it.nick to it.unread }
        Stand.send(bobToken, ann, "two")
        Stand.send(cidToken, ann, "still quiet")
        // Both senders wrote again, but the wait is only for Bob's unread count to reach 2.
        val next = store.chats().first { l -> l.any { it.nick.equals(bob, true) && it.unread == 2 } }
        // Bob's unread went from 1 to 2, so he is reported with his latest body; Cid's count grew
        // too, but his chat is muted.
        assertEquals(listOf(bob to "two"), grown(seen, next))
        Session.preview = false
        // With previews off the body is replaced by a fixed text; the finally block restores the
        // shared setting for the other tests.
        try { assertEquals(listOf(bob to "Новое сообщение"), grown(seen, next)) } finally { Session.preview = true }
        // A new account with no chats: the server's first, empty list seeds, so the first message notifies.
        val (dan, danToken) = Stand.user("dan")
        Net.token = danToken
        val fresh = Store()
        val titles = CopyOnWriteArrayList<String>()
        // Collecting chats keeps the fresh store's list updating while notices watches it.
        val watch = launch { fresh.chats().collect {} }
        val notes = launch { notices(fresh) { title, _, _ -> titles += title } }
        // Waiting for known to be set makes sure the empty first list has seeded before the
        // message is sent.
        Stand.until { fresh.known.value != null }
        Stand.send(bobToken, dan, "first")
        Stand.until { titles == listOf(bob) }
        // runBlocking waits for its child coroutines, so both collectors must be cancelled or the
        // test would never return.
        watch.cancel(); notes.cancel()
    }

    @Test fun pinMuteAndArchiveShowInTheChatList() = runBlocking<Unit> {
        val (ann, annToken) = Stand.user("ann")
        val (bob, bobToken) = Stand.user("bob")
        Stand.send(bobToken, ann, "hi")
        Net.token = annToken
        val store = Store()
        // Waits up to 10 seconds for a list in which Bob's row passes the check, then returns that
        // row; nicks are compared ignoring case.
        suspend fun bobs(check: (ChatView) -> Boolean) = withTimeout(10_000) {
            store.chats().first { l -> l.any { it.nick.equals(bob, true) && check(it) } }.first { it.nick.equals(bob, true) }
        }
        val plain = bobs { true }
        assertFalse(plain.pinned || plain.muted || plain.archived)
        // Pin and archive are set straight through Net, while mute goes through toggleMuted, which
        // is given the row's current state.
        assertTrue(Net.chatPrefs(bob, pinned = true))
        assertTrue(Net.chatPrefs(bob, archived = true))
        // The plain row is not muted, so this toggle mutes.
        toggleMuted(bob, plain, store)
        val marked = bobs { it.pinned && it.muted && it.archived }
        // The marked row is muted, so this toggle unmutes and leaves pin and archive in place.
        toggleMuted(bob, marked, store)
        bobs { it.pinned && !it.muted && it.archived }
    }

    @Test fun searchFindsPeopleAndMessagesAndHandsThemOn() = runBlocking {
        val (ann, annToken) = Stand.user("ann")
        val (bob, bobToken) = Stand.user("bob")
        val id = Stand.send(bobToken, ann, "пишите $bob")
        Net.token = annToken
        val query = mutableStateOf(bob)
        val results = mutableStateOf(emptyList<String>())
        // The failed state starts true so that the assertion below shows runSearch resets it.
        val failed = mutableStateOf(true)
        val found = mutableStateOf(emptyList<FoundView>())
        runSearch(bob, Store(), results, failed, query, found)
        assertEquals(bob, results.value.first())
        assertFalse(failed.value)
        // The found message carries its sender and the id Stand.send returned.
        assertEquals(listOf(bob to id), found.value.map { it.with to it.id })

        var picked: Any? = null
        // The action is built and then invoked: it hands the nick on and clears the query and the
        // people results.
        SelectNickAction({ picked = it }, bob, query, results)()
        assertEquals(bob, picked)
        assertEquals("" to emptyList(), query.value to results.value)
        query.value = bob; results.value = listOf(bob)
        // Opening a found message hands on the nick and the message id and clears the query, the
        // people and the found messages.
        OpenMessageAction({ n, m -> picked = n to m }, found.value.single(), query, results, found)()
        assertEquals(bob to id, picked)
        assertEquals(Triple("", emptyList<Any>(), emptyList<Any>()), Triple(query.value, results.value, found.value))
    }

    @Test fun foundMessagesGoWithAClearedOrChangedQuery() = runBlocking {
        val (ann, annToken) = Stand.user("ann")
        val (bob, bobToken) = Stand.user("bob")
        Stand.send(bobToken, ann, "пишите $bob")
        Net.token = annToken
        val results = mutableStateOf(emptyList<String>())
        val found = mutableStateOf(emptyList<FoundView>())
        runSearch(bob, Store(), results, mutableStateOf(false), mutableStateOf(bob), found)
        assertEquals(1, found.value.size)
        // An empty query clears the found messages.
        runSearch("", Store(), results, mutableStateOf(false), mutableStateOf(""), found)
        assertEquals(emptyList(), found.value)
        // The user types on once the people found are shown, while the message search still runs.
        val typed = mutableStateOf(bob)
        // Every member is delegated to typed except value, which reads Bob's nick while no people
        // are shown and "$bob!" once they are, as if the user kept typing.
        val typing = object : androidx.compose.runtime.MutableState<String> by typed {
            override var value: String
                get() = if (results.value.isEmpty()) typed.value else "$bob!"
                set(v) { typed.value = v }
        }
        // The people found still stand, but the messages found for the old query are dropped
        // because the query has changed since the search began.
        runSearch(bob, Store(), results, mutableStateOf(false), typing, found)
        assertEquals(listOf(bob), results.value)
        assertEquals(emptyList(), found.value)
    }

    @Test fun settingsSaveProfileAvatarPrivacySessionsAndClearTheCache() = runBlocking {
        val (me, token) = Stand.user("set")
        // A second sign-in for the same nick gives a second token, which is used below to check
        // that ending a session refuses it.
        val (_, otherToken) = Stand.signIn(me)
        Net.token = token
        // Name and bio, read back as the pane reads them when it opens.
        val name = mutableStateOf(me)
        val editName = mutableStateOf(true)
        // Example: "  Анна Б  " is trimmed to "Анна Б", stored in both name and Session.name, and
        // editing ends.
        settingsPaneSaveName(mutableStateOf("  Анна Б  "), mutableStateOf(false), name, editName)
        assertEquals(listOf<Any>("Анна Б", "Анна Б", false), listOf(name.value, Session.name, editName.value))
        val savedBio = mutableStateOf("")
        val editBio = mutableStateOf(true)
        val saving = mutableStateOf(true)
        // The saving state starts true so the assertion shows that the save resets it.
        settingsPaneSaveBio("люблю котов", savedBio, editBio, mutableStateOf(false), saving)
        assertEquals(listOf<Any>("люблю котов", false, false), listOf(savedBio.value, editBio.value, saving.value))
        val p = Net.profile()!!
        assertEquals("Анна Б" to "люблю котов", p.name to p.bio)
        // A photo avatar shows here at once and is what others fetch.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val photoState = mutableStateOf("")
        uploadPickedPhoto(me, photoState, File.createTempFile("ava", ".png").apply { writeBytes(png) })
        // After the upload the photo state is empty again, the avatar is cached locally, and the
        // server returns the same bytes.
        assertEquals("", photoState.value)
        assertNotNull(Avatars.of(me))
        assertContentEquals(png, Net.avatar(me))
        // A plain rank has no video avatar, and the server's refusal reads as such.
        assertFalse(p.perms.animatedAvatar)
        val video = File.createTempFile("ava", ".mp4").apply { writeBytes(ByteArray(64)) }
        // The server's refusal comes back as this message.
        assertEquals(tr("Анимированная аватарка доступна с донат-ранга"), Net.uploadAvatarVideo("", video))
        assertTrue(Net.setHideSeen(true))
        assertTrue(Net.profile()!!.hideSeen)
        // Ending the other session refuses its token.
        assertTrue(Net.endSession(Net.sessions()!!.single { !it.current }.id))
        assertEquals(1, Net.sessions()!!.size)
        Net.token = otherToken
        assertNull(Net.profile())
        // The media cache is measured and cleared.
        Photos.keep("cache-test", ByteArray(1000))
        assertTrue(Photos.cacheSize() >= 1000)
        assertTrue(Photos.clear() >= 1000)
        assertNull(Photos.bytes("cache-test"))
        // Theme, language and text size are stored for the next start.
        val prefs = Preferences.userRoot().node(MeowConfig.PREFS)
        val size = Session.textSize
        Session.changeTextSize(19f)
        MeowPalette.setMode(2)
        Lang.toggle()
        // Values are read back before the settings are restored; the language is expected as "en"
        // or "ru" to match Lang.en.
        val stored = listOf(prefs.getFloat("textSize", 0f), prefs.getBoolean("light", false), prefs.get("lang", null) == (if (Lang.en) "en" else "ru"))
        // Everything is restored before asserting, so a failed check does not leave changed
        // settings for later runs; toggling the language twice returns it to where it was.
        Lang.toggle(); MeowPalette.setMode(1); Session.changeTextSize(size)
        assertEquals(listOf<Any>(19f, true, true), stored)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun theSignInScreenShowsTheCodeAndEndsSignedIn() = runComposeUiTest {
        // The remainder of nanoTime modulo 100000 gives up to five digits, so repeated runs rarely
        // reuse a nick.
        val nick = "ui${System.nanoTime() % 100000}"
        var done: String? = null
        setContent { MeowTheme { LoginScreen { done = it } } }
        onNode(hasSetTextAction()).performTextInput(nick)
        onNodeWithText(tr("Продолжить")).performClick()
        // The game lists the pending code for this nick, and the screen shows the same one.
        var code = ""
        waitUntil(timeoutMillis = 10_000) {
            // Polls GET /game/codes for an entry with this nick; the code stays empty, and the
            // wait goes on, until one is listed.
            code = Json.parseToJsonElement(Stand.http("GET", "/game/codes", "", null)).jsonObject["codes"]!!.jsonArray
                .map { it.jsonObject }.firstOrNull { it["nick"]!!.jsonPrimitive.content == nick }
                ?.get("code")?.jsonPrimitive?.content ?: ""
            code.isNotEmpty()
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(code).fetchSemanticsNodes().isNotEmpty() }
        // Confirming the code in the game should end the sign-in, and LoginScreen's callback then
        // sets done to the nick.
        Stand.game("confirm", code)
        waitUntil(timeoutMillis = 15_000) { done != null }
        assertEquals(nick, done)
        assertTrue(Net.token.isNotEmpty())
    }
}
