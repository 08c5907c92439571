/*
 * Drives the Potes tab through the whole app under Robolectric: bands and their link menu,
 * interests, quick polls, invitations, joining by link, section chips and answer cards. Each test
 * signs in with connecter and seeds Firestore or BackendStub.donnees. It then opens the tab with
 * ouvrirPotes or through an OuverturesDemandees request and waits for the result on screen or in
 * the store that was written. Some tests set their own window size or locale with @Config. After
 * each test, the shared invitations request is settled and the user is signed out.
 */
package fr.fendaro.togezer.potes

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.data.bandes.MemoireLienBande
import fr.fendaro.togezer.data.bandes.RejoindreBandeParLien
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.spots.connecter
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStub
import stubs.driver.launcherRule

/** L'onglet Potes tel qu'il est joint : bandes et leur menu, sondage rapide, feuille des invitations. */
@RunWith(RobolectricTestRunner::class)
class PotesTabTest {

    /**
     * One rule per test starts the app; every helper below drives it.
     */
    @get:Rule val rule = launcherRule()

    companion object {
        /** The application reads the backend's address when it starts, before the rule is built. */
        @JvmStatic @BeforeClass fun backend() { System.setProperty("togezer.backend", BackendStub.start()) }
    }

    /**
     * A getter, so each use fetches the current test's application context.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Also a getter, read at each use.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Waits up to 10 seconds for any node containing texte, searching the unmerged tree so text
     * inside merged buttons counts.
     */
    private fun AndroidComposeTestRule<*, *>.attendre(texte: String) =
        waitUntil(10_000) { onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Taps the first node labelled as the Potes tab, then waits for the tab's list before any
     * section chip or row is touched.
     */
    private fun ouvrirPotes() {
        rule.onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("PotesScreen.list")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Runs after every test. OuverturesDemandees.invitationsOuvertes() settles the shared
     * invitations request, which one test raises with ouvrirInvitations, before the user is signed
     * out.
     */
    @After
    fun fin() {
        OuverturesDemandees.invitationsOuvertes()
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * The link entry of the band menu opens the link sheet. Creating a link stores its code as
     * lienActif on the group and keeps it locally with a cap of 50, and revoking it marks the code
     * revoque at the stub.
     */
    @Test
    fun aBandOfMineIsListedAndItsMenuMakesAndRevokesAnInviteLink() {
        val uid = rule.connecter("potes-bande@example.org")
        db.collection("groups").document("bande-castors")
            .set(mapOf("name" to "Les Castors", "emoji" to "🦫", "memberUIDs" to listOf(uid), "membersCount" to 1, "ownerUID" to uid))
        ouvrirPotes()
        rule.onNodeWithTag("PotesScreen.section.GROUPES").performClick()
        rule.attendre("Les Castors")
        rule.onNodeWithTag("PotesScreen.btn.bandMenu").performScrollTo().performClick()
        rule.attendre(ctx.getString(R.string.potes_alliances_title))
        rule.onNodeWithText(ctx.getString(R.string.potes_alliances_title)).performClick()
        rule.attendre(ctx.getString(R.string.bande_lien_titre, "Les Castors"))
        rule.onNodeWithText(ctx.getString(R.string.bande_lien_creer)).performClick()
        rule.attendre(ctx.getString(R.string.bande_lien_partager))
        // The code is read only after the sheet shows its share button, so the link exists by
        // then.
        val code = runBlocking { db.collection("groups").document("bande-castors").get().await().getString("lienActif") }!!
        assertEquals(50, MemoireLienBande.retenu(ctx, code)?.plafond)
        // Régénérer et révoquer portent leurs libellés ; révoquer vise la bande et le lien meurt au serveur.
        rule.onNodeWithTag("LienBandeSheet.btn.regenerer").assert(hasText(ctx.getString(R.string.bande_lien_regenerer)))
        // Une fois la création finie (le bouton se réactive) ; sous le pli de la feuille, l'action est appelée directement.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("LienBandeSheet.btn.revoquer") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("LienBandeSheet.btn.revoquer").assert(hasText(ctx.getString(R.string.bande_lien_revoquer)))
            .performSemanticsAction(SemanticsActions.OnClick)
        // Revocation is checked in the stub's liens store, keyed by the same code.
        rule.waitUntil(10_000) { BackendStub.donnees.liens[code]?.optBoolean("revoque") == true }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun anInterestChosenUnderTheFeedBringsItsNewsAndIsKeptInMyProfile() {
        val uid = rule.connecter("potes-interets@example.org")
        // The user document exists before the tab opens, so the interest goes into a document that
        // is already there.
        db.collection("users").document(uid).set(mapOf("uid" to uid))
        ouvrirPotes()
        rule.onNodeWithTag("PotesScreen.list").performScrollToNode(hasText("Mes centres d'intérêt", substring = true))
        rule.onNodeWithText("Cinéma").performScrollTo().performClick()
        rule.attendre("Cinéma : ce qui se passe près de chez toi")
        rule.waitUntil(10_000) { runBlocking { db.collection("users").document(uid).get().await().get("interests") } == listOf("cinema") }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun votingOnAQuickPollRecordsMyChoice() {
        val uid = rule.connecter("potes-sondage@example.org")
        db.collection("quickPolls").document("sondage-soiree").set(mapOf(
            "title" to "Ciné ou resto ?", "creatorUID" to "autre", "creatorName" to "Max", "status" to "open",
            "createdAt" to Timestamp.now(),
            "options" to listOf(mapOf("id" to "a", "text" to "Ciné"), mapOf("id" to "b", "text" to "Resto")),
        ))
        ouvrirPotes()
        rule.attendre("Ciné ou resto ?")
        rule.onNodeWithText("Resto").performScrollTo().performClick()
        rule.waitUntil(10_000) {
            runBlocking { db.collection("quickPolls").document("sondage-soiree").get().await().get("votes") as? Map<*, *> }?.get(uid) == "b"
        }
        // The seeded poll is removed at the end of the test.
        db.collection("quickPolls").document("sondage-soiree").delete()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun anInvitationOpensFromTheInboxButtonAndIsAcceptedFromTheInbox() {
        val uid = rule.connecter("potes-invit@example.org")
        BackendStub.donnees.invitations["tok-1"] = JSONObject(mapOf(
            "token" to "tok-1", "inviterUID" to "max-uid", "inviterName" to "Max", "recipientUID" to uid, "status" to "pending",
        ))
        db.collection("users").document(uid).collection("inbox").document("inv-1").set(mapOf(
            "type" to "invite_received", "title" to "Invitation", "body" to "Max t'invite", "fromName" to "Max",
            "actionable" to true, "token" to "tok-1", "inviterName" to "Max", "createdAt" to Timestamp.now(), "updatedAt" to Timestamp.now(),
        ))
        OuverturesDemandees.ouvrirInvitations()
        rule.attendre(ctx.getString(R.string.invitations_titre))
        rule.attendre("Max t'invite")
        rule.onNodeWithText(ctx.getString(R.string.invitations_voir_actus)).performClick()
        // invitations.value reads false once the sheet has closed.
        rule.waitUntil(10_000) { !OuverturesDemandees.invitations.value }
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("InvitationRecueBoutons.btn.accept.inv-1")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("InvitationRecueBoutons.btn.accept.inv-1").performScrollTo().performClick()
        rule.waitUntil(10_000) { BackendStub.donnees.invitations["tok-1"]?.optString("status") == "accepted" }
        assertEquals(uid, BackendStub.donnees.invitations["tok-1"]?.optString("acceptedBy"))
    }

    @Test
    @Config(qualifiers = "fr-rFR-w320dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // le texte à sa vraie largeur
    fun anEventInvitationIsAcceptedFromTheInboxOnANarrowPhone() {
        val uid = rule.connecter("potes-evenement@example.org")
        // The event context fields are added to both the stub invitation and its inbox entry.
        val contexte = mapOf("contextType" to "event", "contextId" to "ev-apero", "contextName" to "Apéro au parc")
        BackendStub.donnees.invitations["tok-2"] = JSONObject(mapOf(
            "token" to "tok-2", "inviterUID" to "max-uid", "inviterName" to "Max", "recipientUID" to uid, "status" to "pending",
        ) + contexte)
        // Le serveur range l'entrée d'une invitation sous son jeton.
        db.collection("users").document(uid).collection("inbox").document("tok-2").set(mapOf(
            "type" to "invite_received", "title" to "Invitation", "body" to "Max t'invite", "fromName" to "Max",
            "actionable" to true, "token" to "tok-2", "inviterName" to "Max", "createdAt" to Timestamp.now(), "updatedAt" to Timestamp.now(),
        ) + contexte)
        // Une autre invitation, qui attend encore sa réponse.
        db.collection("users").document(uid).collection("inbox").document("tok-3").set(mapOf(
            "type" to "invite_received", "title" to "Invitation", "body" to "Zoé t'invite", "fromName" to "Zoé",
            "actionable" to true, "token" to "tok-3", "inviterName" to "Zoé", "createdAt" to Timestamp.now(), "updatedAt" to Timestamp.now(),
        ))
        ouvrirPotes()
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("InvitationRecueBoutons.btn.accept.tok-2")).fetchSemanticsNodes().isNotEmpty() }
        // Là où l'on touche : sur son libellé, que le bouton doit contenir.
        rule.onNode(hasText(ctx.getString(R.string.inbox_invitation_oui)) and hasAnyAncestor(hasTestTag("InvitationRecueBoutons.btn.accept.tok-2")), useUnmergedTree = true).performClick()
        rule.waitUntil(10_000) { BackendStub.donnees.invitations["tok-2"]?.optString("status") == "accepted" }
        // Accepting from the yes button records rsvp "yes" beside the accepted status.
        assertEquals("yes", BackendStub.donnees.invitations["tok-2"]?.optString("rsvp"))
        // L'entrée devient une réponse donnée, qui se change ; l'issue se dit une fois.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("EntreeReponseDonnee.btn.maybe.tok-2")).fetchSemanticsNodes().isNotEmpty() }
        rule.attendre(ctx.getString(R.string.inbox_reponse_voir_evenement))
        // The joined message with the event's name appears exactly once on screen, with the second
        // invitation, tok-3, still pending in the inbox.
        assertEquals(1, rule.onAllNodesWithText(ctx.getString(R.string.inbox_invitation_rejoint, "Apéro au parc"), useUnmergedTree = true).fetchSemanticsNodes().size)
    }

    @Test
    fun joiningByABandLinkOpensThatBandInMyList() {
        db.collection("groups").document("bande-loutres")
            .set(mapOf("name" to "Les Loutres", "emoji" to "🦦", "memberUIDs" to listOf("owner-x"), "membersCount" to 1, "ownerUID" to "owner-x"))
        // The link allows 50 entries, has none used, needs no approval and expires one day
        // (86,400,000 ms) from now.
        BackendStub.donnees.liens["LOUTRE01"] = JSONObject(mapOf(
            "code" to "LOUTRE01", "bandeId" to "bande-loutres", "plafond" to 50, "entrees" to 0,
            "expireLe" to System.currentTimeMillis() + 86_400_000L, "validationRequise" to false, "creePar" to "owner-x",
        ))
        val uid = rule.connecter("potes-lien@example.org")
        // retenir keeps the code for the app, which then offers the join button without any
        // navigation by the test.
        RejoindreBandeParLien.retenir(ctx, "LOUTRE01")
        rule.attendre(ctx.getString(R.string.bande_lien_rejoindre))
        rule.onNodeWithText(ctx.getString(R.string.bande_lien_rejoindre)).performClick()
        rule.attendre(ctx.getString(R.string.bande_lien_rejointe, "Les Loutres"))
        // La bande rejointe s'ouvre dans son panneau, dans l'onglet Potes.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("Bande.screen.main")).fetchSemanticsNodes().isNotEmpty() }
        // The panel's name label is looked up in the unmerged tree and only needs to contain the
        // band's name.
        rule.onNodeWithTag("Bande.lbl.nom", useUnmergedTree = true).assert(hasText("Les Loutres", substring = true))
        val membres = runBlocking { db.collection("groups").document("bande-loutres").get().await().get("memberUIDs") as List<*> }
        // The join is also checked on the group document itself.
        assertEquals(true, uid in membres)
        RejoindreBandeParLien.fermer(ctx)
    }

    @Test
    fun theSectionChipsShowCoupsDeCoeurPulsesSocialDnaBadgesAndTheFeed() {
        rule.connecter("potes-sections@example.org")
        ouvrirPotes()
        // Scrolls the chip row to the chip tagged PotesScreen.section.$nom, taps it and waits for
        // texte; "BADGES", for example, waits for "Mes Badges".
        fun section(nom: String, texte: String) {
            rule.onNodeWithTag("PotesScreen.sections").performScrollToNode(hasTestTag("PotesScreen.section.$nom"))
            rule.onNodeWithTag("PotesScreen.section.$nom").performClick()
            rule.attendre(texte)
        }
        section("CDC", ctx.getString(R.string.coupdecoeur_nouveau_coup_de_c))
        section("PULSES", ctx.getString(R.string.pulse_nouveau_pulse))
        section("SOCIAL_DNA", "Social DNA")
        section("BADGES", "Mes Badges")
        rule.onNodeWithTag("PotesScreen.sections").performScrollToNode(hasTestTag("PotesScreen.section.FIL"))
        rule.onNodeWithTag("PotesScreen.section.FIL").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("TchatGZ.ecran"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun anAnswersCardSaysWhoAnsweredAndOpensItsDetail() {
        val uid = rule.connecter("potes-carte@example.org")
        db.collection("groups").document("bande-anes")
            .set(mapOf("name" to "Les Ânes", "emoji" to "🫏", "memberUIDs" to listOf(uid, "lea-uid"), "membersCount" to 2, "ownerUID" to uid))
        db.collection("users").document(uid).collection("inbox").document("rep-1").set(mapOf(
            "type" to "invite_responses", "title" to "Réponses", "body" to "Du nouveau", "contextType" to "band",
            "contextId" to "bande-anes", "contextName" to "Les Ânes", "createdAt" to Timestamp.now(), "updatedAt" to Timestamp.now(),
            "repondants" to listOf(mapOf("uid" to "lea-uid", "nom" to "Léa", "reponse" to "oui")),
        ))
        ouvrirPotes()
        rule.attendre("Léa")
        rule.onNodeWithTag("InboxRow.carte.rep-1").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("DetailCarteReponse.btn.bande")).fetchSemanticsNodes().isNotEmpty() }
    }
}
