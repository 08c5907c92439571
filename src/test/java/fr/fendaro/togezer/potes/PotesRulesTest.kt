/*
 * Checks the pure rules behind the Potes tab on the plain JVM, without Robolectric: how enInboxUI
 * maps an inbox message to its row, and how QuickPoll tallies votes and decides whether it is
 * active.
 */
package fr.fendaro.togezer.potes

import com.google.firebase.Timestamp
import fr.fendaro.togezer.data.potes.FirestoreBande
import fr.fendaro.togezer.data.potes.FirestoreInboxMessage
import fr.fendaro.togezer.features.potes.enInboxUI
import fr.fendaro.togezer.features.quickpoll.PollOption
import fr.fendaro.togezer.features.quickpoll.QuickPoll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

/** Les règles sur lesquelles reposent l'onglet Potes : entrées d'inbox, sondages. */
class PotesRulesTest {

    /**
     * Only invitation types carry the message itself as the row's invitation, and read false makes
     * the row unread.
     */
    @Test
    fun inboxEntriesCarryTheirInvitationOnlyWhenItIsOne() {
        val invitation = FirestoreInboxMessage(id = "i", type = "invite_received", actionable = true, token = "t", read = false)
        val ui = invitation.enInboxUI()
        assertSame(invitation, ui.invitation); assertTrue(ui.isUnread)
        val ordinaire = FirestoreInboxMessage(id = "o", type = "news", read = true, createdAt = Timestamp(Date(0)))
        assertNull(ordinaire.enInboxUI().invitation); assertFalse(ordinaire.enInboxUI().isUnread)
        assertEquals(FirestoreInboxMessage(id = "r", type = "invite_answered").let { it.enInboxUI().invitation }?.id, "r")
    }

    @Test
    fun quickPollCountsOneVotePerMemberAndExpires() {
        val p = QuickPoll("p", "Ciné ?", creatorUID = "c", creatorName = "C",
            options = listOf(PollOption("a", "Ciné"), PollOption("b", "Resto")),
            votes = mapOf("u1" to "b", "u2" to "b", "u3" to "a", "u4" to "b"))
        // Three of four votes go to b, so its share is 3/4 = 0.75 and b leads; u3 voted a.
        assertEquals(0.75f, p.percentage("b")); assertEquals("b", p.leadingOption?.id); assertEquals("a", p.myVote("u3"))
        assertTrue(p.isActive)
        // An expiry at the epoch lies in the past, so the poll is no longer active.
        assertFalse(p.copy(expiresAt = Timestamp(Date(0))).isActive)
        // With no votes at all, the first option counts as leading.
        assertEquals("a", p.copy(votes = emptyMap()).leadingOption?.id)
    }
}
