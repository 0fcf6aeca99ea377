/*
 * Runs the profile, group, channel and invite-link jobs against Stand, with several fresh accounts
 * per test and each block of Net calls and pane helpers wrapped in Stand.as_ with the acting
 * account's token. Ids and links returned by one block feed the next, so the blocks run in
 * scenario order: the owner creates something, a member acts on it, and then the owner checks or
 * acts again. groupAction reports through the instance's note and version states, which the rights
 * test resets between steps, while blockPeer and verifyPeer set the boolean states they are given.
 * Two tests drive GroupPane in a Compose UI test and wait for its callbacks.
 */
package com.fenterio.desktop

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Profiles, groups, channels and invite links (jobs 19–23) and the rights they rest on, against the stand-in. */
class PanesJobsTest {
    init { Stand }

    /**
     * Holds the refusal text groupAction writes; null means no refusal has been shown.
     */
    private val note = mutableStateOf<String?>(null)
    /**
     * Raised by groupAction; after the two successful actions in the group-pane test it reads 2.
     */
    private val version = mutableIntStateOf(0)

    /**
     * Encodes a blank RGB image of the given size, so its width and height can be checked later,
     * for example 3 by 2 in the shared photos.
     */
    private fun png(w: Int, h: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** [nick] in [id]'s member list as the current user sees it. */
    private suspend fun seen(id: String, nick: String) = Net.groupInfo(id)!!.members.first { it.nick == nick }

    @Test fun aProfileShowsRankAndPhotosAndFollowsBlockVerifyAndFriendship() {
        val (alice, aliceToken) = Stand.signIn("alice")
        val (u, uToken) = Stand.user("pro")
        val store = Store()
        val blocked = mutableStateOf(false)
        val verified = mutableStateOf(false)
        Stand.as_(uToken) {
            val key = Net.uploadMedia(png(3, 2), "image/png")!!
            // Sends the uploaded image as a message to Alice, so it shows up among the photos the
            // two share.
            assertNotNull(Net.send(alice, "", media = key))
            val p = Net.profile(alice)!!
            // The account that signed in as Alice gets the Admin staff rank from the game, while
            // the new account cannot verify her.
            assertEquals(listOf("Admin", true, false), listOf(p.game!!.rankTitle, p.game!!.staff, p.canVerify))
            // The shared photo comes back with its key, its 3-by-2 size, and mine set to true.
            assertEquals(listOf(listOf<Any>(key, 3, 2, true)), Net.sharedPhotos(alice)!!.map { listOf(it.media, it.w, it.h, it.mine) })
            blockPeer(alice, store, blocked)
            // blockPeer changes both the local state and the server's block flag; unblockPeer
            // undoes both.
            assertTrue(blocked.value && Net.peerState(alice)!!.blocked)
            unblockPeer(alice, store, blocked)
            assertFalse(blocked.value || Net.peerState(alice)!!.blocked)
            // Verification needs staff: refused, and the mark stays off.
            verifyPeer(alice, true, verified)
            assertFalse(verified.value)
            Friends.act("request", alice)
            assertEquals("sent", Friends.stateOf(alice))
        }
        Stand.as_(aliceToken) {
            val p = Net.profile(u)!!
            // Alice is staff, so she may verify the new account, and her verification sticks.
            assertEquals(u to true, p.name to p.canVerify)
            verifyPeer(u, true, verified)
            assertTrue(verified.value && Net.profile(u)!!.verified)
            // The refresh is needed before stateOf reflects a request made by the other account.
            Friends.refresh()
            assertEquals("asks", Friends.stateOf(u))
        }
    }

    @Test fun createAGroupWithPickedMembersAndAChannelWithACheckedLink() {
        val (a, aToken) = Stand.user("own")
        val (b, _) = Stand.user("mem")
        Stand.as_(aToken) {
            val g = Net.createGroup("Клуб", listOf(b))!!
            // Example: a group id is "g-" followed by 32 characters, 34 in all; channel ids below
            // use "c-" the same way.
            assertTrue(g.startsWith("g-") && g.length == 34)
            val info = Net.groupInfo(g)!!
            // The owner comes first, then the picked members.
            assertEquals(listOf(a, b), info.members.map { it.nick })
            assertEquals(Rights.ALL to true, info.rights to info.mine)
            // The nanoTime suffix keeps the slug free across runs.
            val slug = "news" + System.nanoTime() % 100000
            // The first value of the pair tells whether the slug is free; after the channel is
            // created it reads false.
            assertEquals(true, Net.channelCheck(slug)!!.first)
            val (c, code) = Net.createChannel("Новости", "о разном", slug)
            assertTrue(c!!.startsWith("c-") && c.length == 34 && code == 200)
            val ch = Net.groupInfo(c)!!
            assertEquals(listOf<Any>("Новости", "о разном", "@$slug", true), listOf(ch.title, ch.about, ch.link, ch.channel))
            assertEquals(false, Net.channelCheck(slug)!!.first)
            // A taken link comes back as the HTTP code the dialog shows.
            assertEquals(null to 409, Net.createChannel("Ещё", "", slug))
        }
    }

    @Test fun theGroupPaneRenamesDescribesGrantsMutesBansKicksAndEnds() {
        val (a, aToken) = Stand.user("own")
        val (b, bToken) = Stand.user("adm")
        val (c, _) = Stand.user("mem")
        val (d, _) = Stand.user("mem")
        val g = Stand.as_(aToken) { Net.createGroup("Клуб", listOf(b, d))!! }
        Stand.as_(aToken) {
            // This member is added after creation, so it is listed after the picked ones below.
            assertTrue(Net.groupAdd(g, c))
            assertTrue(Net.groupTitle(g, "Клуб 2") && Net.groupAbout(g, "про всё") && Net.groupAvatar(g, png(4, 4)))
            groupAction(g, MemberView(b), "grant", version, note)
            groupAction(g, MemberView(c), "mute", version, note)
            assertTrue(Net.groupPerms(g, Perms.SEND))
            // false returns the current link, and true resets it to a new one.
            val old = Net.groupInvite(g, false)!!
            val fresh = Net.groupInvite(g, true)!!
            assertNotEquals(old, fresh)
            val info = Net.groupInfo(g)!!
            assertEquals(listOf<Any>("Клуб 2", "про всё", true, Perms.SEND, fresh), listOf(info.title, info.about, info.avatar, info.perms, info.invite))
            // The grant gave the second account Rights.ADMIN; the others hold no rights.
            assertEquals(listOf(a to Rights.ALL, b to Rights.ADMIN, d to 0, c to 0), info.members.map { it.nick to it.rights })
            assertEquals(1, seen(g, c).muted)
            // Two successful actions raised the version to 2 and left no note.
            assertEquals(2 to null, version.intValue to note.value)
            // The member is given with his current admin rights, and ungrant brings them back to
            // 0.
            groupAction(g, MemberView(b, rights = Rights.ADMIN), "ungrant", version, note)
            assertEquals(0, seen(g, b).rights)
            assertTrue(Net.groupBan(g, c, true))
            assertEquals(listOf(c), Net.groupInfo(g)!!.banned.map { it.nick })
            assertTrue(Net.groupBan(g, c, false))
            assertTrue(Net.groupInfo(g)!!.banned.isEmpty())
            assertTrue(Net.groupKick(g, d))
            assertEquals(listOf(a, b), Net.groupInfo(g)!!.members.map { it.nick })
        }
        // Once the admin leaves, the group no longer opens for him; once the owner deletes it, it
        // does not open for her either.
        Stand.as_(bToken) { assertTrue(Net.groupLeave(g)); assertNull(Net.groupInfo(g)) }
        Stand.as_(aToken) { assertTrue(Net.groupDelete(g)); assertNull(Net.groupInfo(g)) }
    }

    @Test fun aChannelGetsALinkSubscribersAndADiscussionAndOpensByName() {
        val (_, aToken) = Stand.user("own")
        val (b, bToken) = Stand.user("sub")
        val slug = "chan" + System.nanoTime() % 100000
        val (c, g) = Stand.as_(aToken) {
            // The channel is made with no slug, and channelSlug sets it afterwards.
            val c = Net.createChannel("Канал", "", "").first!!
            val g = Net.createGroup("Обсуждение", emptyList())!!
            assertTrue(Net.channelSlug(c, slug))
            // Checking a slug while passing the channel that already owns it reports it as usable,
            // with a note saying so.
            assertEquals(true to "Это ссылка канала сейчас.", Net.channelCheck(slug, c))
            assertTrue(Net.channelDiscussion(c, g))
            // The post is what gets a discussion thread.
            assertNotNull(Net.send(c, "пост"))
            c to g
        }
        Stand.as_(bToken) {
            val peer = mutableStateOf<String?>(null)
            // The jump starts at 5 so the test can see whether resolving changes it.
            val jump = mutableStateOf(5L)
            val profileOf = mutableStateOf<String?>("@$b")
            // A person's name resolves to no channel: the profile stays.
            resolveProfileNick("@$b", peer, jump, profileOf)
            assertEquals(Triple(null, 5L, "@$b"), Triple(peer.value, jump.value, profileOf.value))
            // The channel's slug sets the peer to the channel, resets the jump to 0 and closes the
            // profile.
            resolveProfileNick("@$slug", peer, jump, profileOf)
            assertEquals(Triple(c, 0L, null), Triple(peer.value, jump.value, profileOf.value))
            assertTrue(Net.channelJoin(c))
            val info = Net.groupInfo(c)!!
            // The count of 2 is the owner and the new subscriber.
            assertEquals(listOf<Any>(true, 2, g, "Обсуждение"), listOf(info.joined, info.count, info.discussion, info.discussionTitle))
            // A subscriber cannot change the channel's slug.
            assertFalse(Net.channelSlug(c, "x$slug"))
            val post = Net.conversation(c)!!.messages.last()
            val opened = mutableListOf<Pair<String, Long>>()
            val m = UiMsg(post.id, post.body, false, post.timestamp, post = true, thread = post.thread)
            // Opening the post's discussion hands on the discussion group and the post's thread,
            // and makes the subscriber a member of that group.
            OpenDiscussionAction(Store(), { p, at -> opened += p to at }, m, mutableStateOf(Conversation(c)), c, mutableStateOf(null))()
            assertTrue(post.thread > 0)
            assertEquals(listOf(g to post.thread), opened)
            assertTrue(seen(g, b).me)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun aSubscriberOpensTheDiscussionFromThePaneAndLeavesFromIt() = runComposeUiTest {
        val (_, aToken) = Stand.user("own")
        val (b, bToken) = Stand.user("sub")
        val (c, g) = Stand.as_(aToken) {
            val c = Net.createChannel("Канал", "", "").first!!
            val g = Net.createGroup("Обсуждение", emptyList())!!
            assertTrue(Net.channelDiscussion(c, g))
            c to g
        }
        Stand.as_(bToken) { assertTrue(Net.channelJoin(c)) }
        var opened: String? = null
        var gone = false
        // The third argument receives the group that gets opened, and the last one is called when
        // the channel is left.
        setContent { MeowTheme { GroupPane(Store(), c, { opened = it }, {}, { gone = true }) } }
        // Waits until the pane has loaded and shows the button.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(tr("Открыть группу")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(tr("Открыть группу")).performClick()
        waitUntil(timeoutMillis = 10_000) { opened != null }
        assertEquals(g, opened)
        assertTrue(runBlocking { seen(g, b).me })
        // The unsubscribe button is scrolled into view first, and the next click confirms the
        // dialog.
        onNodeWithText(tr("Отписаться")).performScrollTo().performClick()
        onNodeWithText(tr("Покинуть")).performClick()
        waitUntil(timeoutMillis = 10_000) { gone }
        // A missing group counts as not joined, because null is not equal to true.
        assertFalse(runBlocking { Net.groupInfo(c)?.joined == true })
    }

    @Test fun anInviteLinkPreviewsJoinsAndDiesOnReset() {
        val (_, aToken) = Stand.user("own")
        val (_, bToken) = Stand.user("new")
        val (g, link) = Stand.as_(aToken) { Net.createGroup("Клуб", emptyList())!!.let { it to Net.groupInvite(it, false)!! } }
        // The code is the part of the link after its last slash.
        val code = link.substringAfterLast('/')
        Stand.as_(bToken) {
            // Before joining, the preview shows one member and that the new account is not in the
            // group.
            assertEquals(InviteView(g, "Клуб", "", 1, inGroup = false), Net.groupPreview(code))
            assertEquals(g, Net.groupJoin(code))
            assertEquals(2 to true, Net.groupPreview(code)!!.let { it.members to it.inGroup })
        }
        // Resetting the link kills the old code: both preview and join now give null.
        Stand.as_(aToken) { Net.groupInvite(g, true) }
        Stand.as_(bToken) { assertNull(Net.groupPreview(code)); assertNull(Net.groupJoin(code)) }
    }

    @Test fun rightsBitsAreWhatTheServerEnforcesAndTheMenuOffers() {
        val (_, aToken) = Stand.user("own")
        val (b, bToken) = Stand.user("adm")
        val (c, _) = Stand.user("mem")
        val (d, dToken) = Stand.user("inf")
        val g = Stand.as_(aToken) { Net.createGroup("Клуб", listOf(b, c, d))!! }
        // A plain member holds no right: the menu's actions end in the note.
        Stand.as_(bToken) {
            val info = Net.groupInfo(g)!!
            // A plain member holds no rights, sees no invite link, and cannot ban.
            assertEquals(Triple(0, "", false), Triple(info.rights, info.invite, can(info.rights, Rights.BAN)))
            groupAction(g, MemberView(c), "mute", version, note)
            // The refused mute shows up as this note.
            assertEquals(tr("Не хватает прав"), note.value)
            assertFalse(Net.groupKick(g, c))
        }
        Stand.as_(aToken) {
            // Granting gives the member Rights.ADMIN, as the check below confirms, while the other
            // member gets only Rights.INFO.
            groupAction(g, MemberView(b), "grant", version, note)
            assertTrue(Net.groupAdmin(g, d, Rights.INFO))
        }
        // Rights.ADMIN: mutes and kicks plain members, grants nothing, touches no other admin.
        note.value = null
        Stand.as_(bToken) {
            val mine = Net.groupInfo(g)!!.rights
            assertEquals(Rights.ADMIN, mine)
            // Example: ADMIN includes BAN and INVITE but not ADMINS, so the member sees the invite
            // link yet cannot grant.
            assertTrue(can(mine, Rights.BAN) && can(mine, Rights.INVITE) && !can(mine, Rights.ADMINS))
            assertTrue(Net.groupInfo(g)!!.invite.isNotEmpty())
            groupAction(g, MemberView(c), "mute", version, note)
            // The note was cleared before this block, so a null note here shows that the mute went
            // through.
            assertEquals(1 to null, seen(g, c).muted to note.value)
            groupAction(g, MemberView(c), "grant", version, note)
            // The grant is refused and the member's rights stay 0.
            assertEquals(tr("Не хватает прав") to 0, note.value to seen(g, c).rights)
            // Cleared again so that the next note can only come from the following refusal.
            note.value = null
            // The target holds Rights.INFO, which makes him an admin, so an ADMIN may not mute or
            // kick him.
            groupAction(g, MemberView(d, rights = Rights.INFO), "mute", version, note)
            assertEquals(tr("Не хватает прав"), note.value)
            assertFalse(Net.groupKick(g, d))
            assertTrue(Net.groupKick(g, c))
        }
        // Rights.INFO alone: renames, removes nobody.
        Stand.as_(dToken) {
            assertTrue(Net.groupTitle(g, "Новое"))
            // Because || short-circuits, the ban is tried only once the kick has been refused;
            // either success fails the test.
            assertFalse(Net.groupKick(g, b) || Net.groupBan(g, b, true))
        }
        // Every right (the owner) removes an admin.
        Stand.as_(aToken) { assertTrue(Net.groupKick(g, d)) }
    }

    @Test fun permsBitsAreWhatPlainMembersMayDo() {
        val (_, aToken) = Stand.user("own")
        val (c, cToken) = Stand.user("mem")
        val g = Stand.as_(aToken) { Net.createGroup("Клуб", listOf(c))!! }
        Stand.as_(cToken) {
            val info = Net.groupInfo(g)!!
            // A new group lets plain members send text and media but not change the group's info.
            assertEquals(Perms.SEND or Perms.MEDIA, info.perms)
            assertEquals(listOf(false, true, true), listOf(info.canInfo, info.canText, info.canMedia))
            assertFalse(Net.groupTitle(g, "Чужое") || Net.groupPerms(g, Perms.INFO))
        }
        // The owner replaces the perms with SEND and INFO, which drops MEDIA.
        Stand.as_(aToken) { assertTrue(Net.groupPerms(g, Perms.SEND or Perms.INFO)) }
        Stand.as_(cToken) {
            val info = Net.groupInfo(g)!!
            assertEquals(listOf(true, true, false), listOf(info.canInfo, info.canText, info.canMedia))
            assertTrue(Net.groupTitle(g, "Наш клуб"))
            // Sending media is now refused and returns null.
            assertNull(Net.send(g, "", media = Net.uploadMedia(png(2, 2), "image/png")!!))
        }
        // A muted member loses what the perms give.
        Stand.as_(aToken) { assertTrue(Net.groupMute(g, c, 1)) }
        Stand.as_(cToken) {
            val info = Net.groupInfo(g)!!
            // Once muted, the member loses both the info right and the text right the perms
            // granted, and a text send returns null.
            assertFalse(info.canInfo || info.canText)
            assertNull(Net.send(g, "текст"))
        }
    }
}
