/*
 * Pins the rules behind the band and friends screens, with no UI and no network. Dissolution
 * entries map to gestures, and server answers map to outcomes that decide the text and whether the
 * entry closes. Member removal is checked with a recording callback to see when it fires.
 * Withdrawing an invitation depends on the token and the status code. Contacts either match an
 * account or fall back to their own data, and the "maybe on Togezer" section ranks names.
 */
package fr.fendaro.togezer.potes

import androidx.compose.ui.graphics.Color
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.bandes.DissolutionBande
import fr.fendaro.togezer.data.bandes.GestesDissolution
import fr.fendaro.togezer.data.bandes.IssueDissolution
import fr.fendaro.togezer.data.bandes.IssueReprise
import fr.fendaro.togezer.data.bandes.Reponse071
import fr.fendaro.togezer.data.potes.AndroidContact
import fr.fendaro.togezer.data.potes.InvitationEnAttente
import fr.fendaro.togezer.data.potes.IssueAnnulation
import fr.fendaro.togezer.data.tchatgz.IssueDepart
import fr.fendaro.togezer.data.trouvable.Correspondance
import fr.fendaro.togezer.data.trouvable.Empreintes
import fr.fendaro.togezer.data.trouvable.Macarons
import fr.fendaro.togezer.data.trouvable.PeutEtreSurTogezer
import fr.fendaro.togezer.data.trouvable.PeutEtreSurTogezer.Fiche
import fr.fendaro.togezer.data.trouvable.RegleRessemblance
import fr.fendaro.togezer.features.potes.BandeUI
import fr.fendaro.togezer.features.potes.contactUI
import fr.fendaro.togezer.features.potes.destinataireDe
import fr.fendaro.togezer.features.potes.enPanneau
import fr.fendaro.togezer.features.social.BandeDuPanneau
import fr.fendaro.togezer.features.social.MembreDeBande
import fr.fendaro.togezer.features.social.retirerDeBande
import fr.fendaro.togezer.features.social.texteDeReprise
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Les règles sous les jobs de bande : dissolution et reprise, départ, invitations en attente, contacts rapprochés. */
class PotesBandesRulesTest {

    @Test
    fun dissolutionEntriesOfferGesturesOnlyWhenActionableWithABand() {
        // A pending dissolution that can be acted on and has a band offers to revive it or let it
        // go.
        assertEquals(GestesDissolution.REPRENDRE_OU_LAISSER, DissolutionBande.gestes("bande_dissolution", true, "b"))
        // An already dissolved band offers to delete or keep the entry.
        assertEquals(GestesDissolution.EFFACER_OU_GARDER, DissolutionBande.gestes("bande_dissoute", true, "b"))
        // No gesture is offered when the entry cannot be acted on, when the band id is blank, or
        // when the entry is of another type.
        assertNull(DissolutionBande.gestes("bande_dissolution", false, "b"))
        assertNull(DissolutionBande.gestes("bande_dissolution", true, " "))
        assertNull(DissolutionBande.gestes("invite_received", true, "b"))
    }

    @Test
    fun dissolutionAndRevivalAnswersDecideTheMessage() {
        // The dissolution outcome comes from the body status when the code is 200. A 409 is a
        // failure even when a reason is given.
        assertEquals(IssueDissolution.DISSOUTE, DissolutionBande.issueDissolution(Reponse071(200, "dissoute")))
        assertEquals(IssueDissolution.PERIODE, DissolutionBande.issueDissolution(Reponse071(200, "periode")))
        assertEquals(IssueDissolution.ECHEC, DissolutionBande.issueDissolution(Reponse071(409, raison = "deja_en_dissolution")))
        // Each revival answer is mapped to its outcome by status code plus reason. A bare 500
        // falls through to ECHEC.
        val reprises = mapOf(
            Reponse071(200, "reprise") to IssueReprise.REPRISE, Reponse071(409, raison = "deja_reprise") to IssueReprise.DEJA_REPRISE,
            Reponse071(410, raison = "trop_tard") to IssueReprise.TROP_TARD,
            Reponse071(409, raison = "pas_de_dissolution") to IssueReprise.PLUS_DE_DISSOLUTION, Reponse071(500) to IssueReprise.ECHEC,
        )
        reprises.forEach { (r, issue) -> assertEquals(issue, DissolutionBande.issueReprise(r)) }
        // Seul l'échec laisse l'entrée ouverte ; chaque issue a son propre texte.
        assertEquals(listOf(IssueReprise.ECHEC), IssueReprise.entries.filterNot { DissolutionBande.cloreApres(it) })
        // All revival outcomes have distinct texts, because the set is as large as the enum.
        assertEquals(IssueReprise.entries.size, IssueReprise.entries.map { texteDeReprise(it) }.toSet().size)
        assertEquals(R.string.bande_reprendre_trop_tard, texteDeReprise(IssueReprise.TROP_TARD))
        // Only statut is taken from the leave answer; the other fields do not change the result.
        assertEquals(IssueDepart("dissoute"), IssueDepart.depuis(JSONObject(mapOf("ok" to true, "statut" to "dissoute", "restants" to 0))))
    }

    @Test
    fun onlyTheChiefRemovesAMemberAndThePanelCarriesTheBand() = runBlocking {
        val bande = BandeUI("b", "Les Loirs", "🐭", 3, Color.Red, actif = false, memberUIDs = listOf("chef", "x"), ownerUID = "chef")
        val panneau = bande.enPanneau()
        // The panel keeps the band's fields in this order: id, name, emoji, color, count, active
        // flag, members, owner.
        assertEquals(BandeDuPanneau("b", "Les Loirs", "🐭", Color.Red, 3, false, listOf("chef", "x"), "chef"), panneau)
        val retires = mutableListOf<String>()
        // The callback never fires in any of these cases: the caller is not the chief, the caller
        // is unknown, or the chief targets himself.
        retirerDeBande(panneau, "x", MembreDeBande("chef", "Chef"), retires::add)
        retirerDeBande(panneau, null, MembreDeBande("x", "X"), retires::add)
        retirerDeBande(panneau, "chef", MembreDeBande("chef", "Chef"), retires::add)
        assertTrue(retires.isEmpty())
        // A member whose name is blank is not readable.
        assertFalse(MembreDeBande("x", " ").lisible)
    }

    @Test
    fun withdrawingAPendingInvitationFollowsTheServerAnswer() {
        // An empty token gives SANS_JETON before the status code is even looked at.
        assertEquals(IssueAnnulation.SANS_JETON, IssueAnnulation.decider("", 500))
        // 204 means the invitation was withdrawn, 409 means it was already accepted, and
        // CODE_RESEAU means a network failure. Any other code, such as 503, is a failure.
        assertEquals(IssueAnnulation.ANNULEE, IssueAnnulation.decider("t", 204))
        assertEquals(IssueAnnulation.DEJA_ACCEPTEE, IssueAnnulation.decider("t", 409))
        assertEquals(IssueAnnulation.RESEAU, IssueAnnulation.decider("t", IssueAnnulation.CODE_RESEAU))
        assertEquals(IssueAnnulation.ECHEC, IssueAnnulation.decider("t", 503))
        // An invitation whose withdrawal is refused is not counted as withdrawn.
        assertFalse(IssueAnnulation.INTERDITE.retiree)
        // Without a token, the key is "nom:" followed by the contact's name. A blank channel
        // becomes null, and the Int 12 is read as 12.0.
        val sansJeton = InvitationEnAttente.depuis(mapOf("contactName" to "Léa", "channelUsed" to " ", "sentAt" to 12))
        assertEquals("nom:Léa", sansJeton.cle); assertNull(sansJeton.canal); assertEquals(12.0, sansJeton.envoyeeLe)
        // When a token is present, it is the key.
        assertEquals("tok", InvitationEnAttente.depuis(mapOf("token" to "tok")).cle)
    }

    @Test
    fun contactsMatchedToAnAccountAreInvitedInTheAppAndTheOthersByTheirNumbers() {
        val nina = AndroidContact("c1", "Nina", "Perez", listOf("0612345677"), listOf("nina@example.org"))
        val m = Correspondance("e", "uid-nina", "Nina P.", null, Macarons())
        val sur = contactUI(nina, m)
        assertTrue(sur.isOnTogezer); assertEquals("uid-nina", sur.uid); assertEquals("Nina P.", sur.nomTogezer)
        // A matched contact is addressed through the account: its id is "uid:" followed by the
        // uid, and it uses the Togezer name.
        assertEquals(listOf("uid:uid-nina", "uid-nina", "Nina P."), destinataireDe(nina, m).let { listOf(it.id, it.uid, it.nom) })
        val hors = contactUI(nina.copy(phones = emptyList()), null)
        // With no match and no phone numbers, the status falls back to the e-mail address.
        assertFalse(hors.isOnTogezer); assertEquals("nina@example.org", hors.status)
        // An unmatched contact is addressed by "cn:" followed by its contact id, under its first
        // and last names joined.
        assertEquals(listOf("cn:c1", null, "Nina Perez", "c1"), destinataireDe(nina, null).let { listOf(it.id, it.uid, it.nom, it.contactIdentifier) })
        // « Peut-être » : jamais un contact déjà rapproché ; le nom complet passe avant l'e-mail, puis le reste.
        val fiches = listOf(Fiche("Léo", false, false), Fiche("Ana Ruiz", false, true), Fiche("Max", true, false), Fiche("Jean Dupont", false, false))
        // Each name's fingerprint gets NOM_COMPLET when the name has a space and PRENOM otherwise.
        val regles = fiches.associate { Empreintes.empreinteNom(it.nom)!! to if (' ' in it.nom) RegleRessemblance.NOM_COMPLET else RegleRessemblance.PRENOM }
        // Ana Ruiz, whose last flag is set, is left out. Jean Dupont, under NOM_COMPLET, comes
        // first, then Max, whose first flag is set, then Léo.
        assertEquals(listOf(3, 2, 0), PeutEtreSurTogezer.section(fiches, regles))
        // Without any rule, no contact is suggested.
        assertEquals(emptyList<Int>(), PeutEtreSurTogezer.section(fiches, emptyMap()))
    }
}
