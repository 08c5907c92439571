package fr.fendaro.togezer.potes

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.google.firebase.Timestamp
import fr.fendaro.togezer.data.potes.FirestoreBande
import fr.fendaro.togezer.data.potes.FirestoreInboxMessage
import fr.fendaro.togezer.features.potes.BandeUI
import fr.fendaro.togezer.features.potes.enInboxUI
import fr.fendaro.togezer.features.potes.lienClick
import fr.fendaro.togezer.features.potes.activiteClick
import fr.fendaro.togezer.features.potes.rotationClick
import fr.fendaro.togezer.features.potes.affinityClick
import fr.fendaro.togezer.features.quickpoll.PollOption
import fr.fendaro.togezer.features.quickpoll.QuickPoll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

/** Les règles sur lesquelles reposent l'onglet Potes : menu de bande, entrées d'inbox, sondages. */
class PotesRulesTest {

    private val bande = BandeUI("b1", "Les Castors", "🦫", 3, Color.Red)

    @Test
    fun menuEntriesCloseTheMenuAndRecordTheirBand() {
        val menu = mutableStateOf<String?>("b1")
        val lien = mutableStateOf<String?>(null)
        lienClick(bande, menu, lien)
        assertNull(menu.value); assertEquals("b1", lien.value)

        menu.value = "b1"
        val activite = mutableStateOf<BandeUI?>(null)
        activiteClick(bande, menu, activite)
        assertNull(menu.value); assertSame(bande, activite.value)

        // Rotation garde id, nom et membres connus (aucun profil lu ici) ; l'affinité ne touche pas au nom.
        val id = mutableStateOf<String?>(null); val nom = mutableStateOf("avant"); val membres = mutableStateOf(listOf("x"))
        val show = mutableStateOf(false)
        rotationClick(bande, id, nom, membres, menu, show)
        assertEquals(listOf("b1", "Les Castors"), listOf(id.value, nom.value)); assertEquals(emptyList<String>(), membres.value)
        assertTrue(show.value)
        val autre = BandeUI("b2", "Autres", "🙂", 1, Color.Blue)
        affinityClick(autre, id, menu, mutableStateOf(false))
        assertEquals("b2", id.value); assertEquals("Les Castors", nom.value)
    }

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
        assertEquals(0.75f, p.percentage("b")); assertEquals("b", p.leadingOption?.id); assertEquals("a", p.myVote("u3"))
        assertTrue(p.isActive)
        assertFalse(p.copy(expiresAt = Timestamp(Date(0))).isActive)
        assertEquals("a", p.copy(votes = emptyMap()).leadingOption?.id)
    }
}
