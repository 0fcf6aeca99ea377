/*
 * Checks the chat screens' rules that need no server, using hand-built values: merging message
 * pages with local edits and sends, moving the user's own reaction, big-emoji detection, previews,
 * the voice codec round trip, finding links and mentions, and bot commands. Each test builds its
 * inputs inline and compares exact outputs, so the expected values also serve as worked examples.
 */
package com.fenterio.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the chat screens rest on that need no server. */
class RulesTest {
    /**
     * A test message whose timestamp is its id times 1000 and whose default body is "m" followed
     * by the id.
     */
    private fun msg(id: Long, body: String = "m$id", mine: Boolean = false, reactions: List<ReactionView> = emptyList()) =
        MsgView(id, body, mine, id * 1000, reactions = reactions)

    @Test fun mergeJoinsPagesHidesDeletedOverlaysEditsAndDropsDeliveredSends() {
        val conv = Conversation("ann", messages = listOf(msg(10), msg(11, mine = true), msg(12)))
        val older = listOf(msg(8), msg(9), msg(10))
        // A local send, id -5, that the server already holds as message 11.
        val delivered = UiMsg(-5, "m11", true, 0, sentAs = 11)
        val waiting = UiMsg(-6, "later", true, 0, pending = true)
        // The Triple carries reactions by id, deleted ids, and edited bodies by id.
        val out = ChatControllerMessages(conv, listOf(delivered, waiting), older,
            Triple(mapOf(12L to "👍"), setOf(9L), mapOf(10L to "fixed")))()
        // Example: 9 is deleted, 10 appears only once although both pages hold it, the delivered
        // local copy is dropped, and the pending send goes last.
        assertEquals(listOf(8L, 10L, 11L, 12L, -6L), out.map { it.id })
        assertEquals("fixed", out[1].body)
        assertTrue(out[1].edited)
        // The server's message 11 keeps the local id -5 it was sent as.
        assertEquals(-5L, out[2].sentAs)
        assertEquals(listOf(ReactionView("👍", 1, true)), out[3].reactions)
        val channel = ChatControllerMessages(conv.copy(channel = true), emptyList(), emptyList(),
            Triple(emptyMap(), emptySet(), emptyMap()))()
        // In a channel the user's own message reads as the channel's and not as mine.
        assertTrue(channel[1].asChannel && !channel[1].mine)
    }

    @Test fun withMineMovesOrDropsOurStake() {
        val list = listOf(ReactionView("❤", 3, true), ReactionView("👍", 2))
        // Example: ❤ drops from 3 to 2 and loses the mark, while 👍 rises from 2 to 3 and gains it.
        assertEquals(listOf(ReactionView("❤", 2), ReactionView("👍", 3, true)), withMine(list, "👍"))
        // With no reaction given, the user's only stake is removed, and an entry left at a count
        // of 0 disappears.
        assertEquals(emptyList(), withMine(listOf(ReactionView("❤", 1, true)), ""))
    }

    @Test fun bigEmojiCountsPictographsNotCharacters() {
        assertTrue(bigEmoji("😀 😀😀"))
        // A ZWJ family sequence counts as one pictograph.
        assertTrue(bigEmoji("👨‍👩‍👧‍👦"))
        // Four pictographs are too many to count as big.
        assertFalse(bigEmoji("😀😀😀😀"))
        assertFalse(bigEmoji("ok 😀"))
        assertFalse(bigEmoji("  "))
    }

    @Test fun previewNamesTheKindAndKeepsTheCaption() {
        assertEquals("Голосовое сообщение", preview("said", "voice"))
        assertEquals("Фото, кот", preview("кот", "photo"))
        assertEquals("Файл", preview(" ", "file"))
        assertEquals("привет", preview("привет", ""))
    }

    @Test fun voiceCodecRoundTripsWithinAdpcmError() {
        // One second of a 440 Hz sine at amplitude 8000, so the decoded length should be 1000 ms.
        val pcm = ShortArray(VoiceCodec.RATE) { (8000 * Math.sin(it * 2 * Math.PI * 440 / VoiceCodec.RATE)).toInt().toShort() }
        val bytes = VoiceCodec.encode(pcm, pcm.size)
        val back = VoiceCodec.decode(bytes)!!
        assertEquals(1000L, back.millis)
        assertEquals(VoiceCodec.BARS, VoiceCodec.bars(bytes)!!.size)
        // The first 200 samples are left out of the error bound.
        val err = pcm.indices.drop(200).maxOf { Math.abs(pcm[it] - back.pcm[it]) }
        assertTrue(err < 2000, "error $err")
        // Cutting the encoding short by one byte makes decoding fail.
        assertNull(VoiceCodec.decode(bytes.copyOf(bytes.size - 1)))
    }

    @Test fun linksAndMentionsAreFoundAndCompleted() {
        val body = "see example.org/wiki/Foo_(bar)). and @anna_b, mail 20@x"
        val links = messageLinks(body, listOf("anna_b"))
        // The trailing ")." is cut off, but the balanced parenthesis in the URL stays; a known
        // nick becomes a profile link, and "20@x" does not.
        assertEquals(listOf("example.org/wiki/Foo_(bar)", "fenterio://u/anna_b"), links.map { it.target })
        // Example: "see " is 4 characters and the 26-character URL ends at index 30, end
        // exclusive.
        assertEquals(4 to 30, links[0].start to links[0].end)
        // The 3 is the index of '@' and "an" is the text typed after it.
        assertEquals(3 to "an", mentionQuery("hi @an", 6))
        // An '@' right after a letter does not start a mention.
        assertNull(mentionQuery("mail a@b", 8))
        // Completing inside text replaces the word and puts the cursor after "anna" at 8; at the
        // end of the text a space is added and the cursor goes to 9.
        assertEquals("hi @anna hi" to 8, completeMention("hi @anna hi", 6, "anna"))
        assertEquals("hi @anna " to 9, completeMention("hi @an", 6, "anna"))
    }

    @Test fun botCommandsPreferTheServersList() {
        val server = listOf("Старт" to "/start")
        assertEquals(server, botCommands("@fenterio", server))
        // With no list from the server, a built-in list is used for this bot.
        assertEquals("support:new", botCommands("@Help ", emptyList()).first().second)
        assertEquals(emptyList(), botCommands("ann", emptyList()))
    }
}
