/*
 * Drives the event detail through the whole app under Robolectric. Each test signs in with
 * connecter, writes an event into Firestore and waits for it on screen. It then opens the event
 * either by tapping its card or through OuverturesDemandees.ouvrirEvenement, which is how a push
 * or a link asks for it. Results are checked on both sides: on screen through Compose semantics,
 * and in the stored data through Firestore and BackendStub's recorded sends. attendre waits for
 * text and defiler scrolls the detail dialog. The cleanup signs out and clears the pending
 * openings, so no test opens another test's event.
 */
package fr.fendaro.togezer.plans

import android.content.Context
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.spots.connecter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub
import stubs.driver.launcherRule
import java.util.Date

/** The event detail, opened from a plan card or a request (push, link), and its blocks. */
@RunWith(RobolectricTestRunner::class)
class EventDetailTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val events get() = FirebaseFirestore.getInstance().collection("events")

    /**
     * Polls for up to 10 s until some node contains texte. It searches the unmerged tree, so text
     * inside merged rows also counts.
     */
    private fun AndroidComposeTestRule<*, *>.attendre(texte: String) =
        waitUntil(10_000) { onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the event detail (the list of the dialog it opens in) to [texte]. */
    private fun defiler(texte: String) =
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction())).performScrollToNode(hasText(texte, substring = true))

    /**
     * Builds one entry of an event's participants array; uid may be null for a guest without an
     * account.
     */
    private fun p(nom: String, uid: String?, rsvp: String) = mapOf("name" to nom, "firebaseUID" to uid, "rsvp" to rsvp)

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        OuverturesDemandees.oublier()
    }

    @Test
    fun anEventOfThreeOrMoreSuggestsItsBandWhichIsCreatedWithThem() {
        val uid = rule.connecter("detail-bande@example.org")
        // Three participants, the organizer among them, so the suggested band is named "Les 3 de"
        // followed by the event's title.
        events.document("detail-bande").set(mapOf("title" to "Soirée quiz", "date" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L)),
            "organizerFirebaseUID" to uid, "organizerName" to "moi", "participantUIDs" to listOf(uid, "zoe", "max"),
            "participants" to listOf(p("moi", uid, "yes"), p("Zoé", "zoe", "yes"), p("Max", "max", "pending"))))
        rule.attendre("Soirée quiz")
        rule.onNodeWithText("Soirée quiz", substring = true).performClick()
        defiler("Les 3 de Soirée quiz")
        rule.onNodeWithText(ctx.getString(R.string.microgaps_creer_la_bande)).performClick()
        val groupes = FirebaseFirestore.getInstance().collection("groups")
        // Polls the groups query until exactly one group has that name and its memberUIDs hold the
        // same three ids, in any order.
        rule.waitUntil(10_000) {
            groupes.whereEqualTo("name", "Les 3 de Soirée quiz").get().result?.documents?.singleOrNull()
                ?.get("memberUIDs").let { it is List<*> && it.toSet() == setOf(uid, "zoe", "max") }
        }
        // The group created from the suggestion is expected to carry the 🎉 emoji.
        assertEquals("🎉", groupes.whereEqualTo("name", "Les 3 de Soirée quiz").get().result!!.documents.single().getString("emoji"))
    }

    @Test
    fun tappingAPlanCardShowsTheEventAndMyAnswerIsSaved() {
        val uid = rule.connecter("detail-rsvp@example.org")
        val doc = events.document("detail-rsvp")
        // Someone else organizes and the signed-in user is a pending guest, so the answer buttons
        // are offered.
        doc.set(mapOf("title" to "Apéro sur les quais", "date" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L)),
            "organizerFirebaseUID" to "zoe", "organizerName" to "Zoé", "participantUIDs" to listOf("zoe", uid),
            "placeName" to "Quai de Saône", "participants" to listOf(p("Zoé", "zoe", "yes"), p("moi", uid, "pending"))))
        rule.attendre("Apéro sur les quais")
        rule.onNodeWithText("Apéro sur les quais", substring = true).performClick()
        rule.attendre(ctx.getString(R.string.evt_detail_organise_par, "Zoé"))
        defiler(ctx.getString(R.string.evt_detail_en_attente))
        // The participants heading shows the count, 2, in capitals.
        rule.attendre(ctx.getString(R.string.evt_detail_participants, 2).uppercase())

        // Back up to the answers, under the header.
        defiler(ctx.getString(R.string.evt_detail_organise_par, "Zoé"))
        rule.onNodeWithText(ctx.getString(R.string.evt_detail_oui)).performClick()
        // Waits until the signed-in user's entry in the stored participants array reads "yes",
        // then until the toast confirms the save.
        rule.waitUntil(10_000) {
            @Suppress("UNCHECKED_CAST")
            (doc.get().result?.get("participants") as? List<Map<String, Any?>>)?.any { it["firebaseUID"] == uid && it["rsvp"] == "yes" } == true
        }
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.evt_reponse_enregistree) }
        // The reload shows my answer on my row; the others' answers are untouched.
        defiler(ctx.getString(R.string.evt_detail_participants, 2).uppercase())
        // Two "yes" labels are expected: the organizer's, unchanged, and the new answer. No row is
        // left pending.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(ctx.getString(R.string.carte_reponse_oui))).fetchSemanticsNodes().size == 2 }
        assertTrue(rule.onAllNodes(hasText(ctx.getString(R.string.evt_detail_en_attente))).fetchSemanticsNodes().isEmpty())

        rule.onNodeWithContentDescription(ctx.getString(R.string.close)).performClick()
        // Closing the detail clears the requested event in OuverturesDemandees.
        rule.waitUntil(10_000) { OuverturesDemandees.evenement.value == null }
    }

    @Test
    fun theOrganizerRemindsTheGuestsWhoHaveNotAnswered() {
        val uid = rule.connecter("detail-relance@example.org")
        // Listing detail-parti in the stub's supprimes makes that guest's reminder the failure.
        // The guest with no uid counts as having no account, and the one who answered yes is
        // skipped.
        BackendStub.donnees.supprimes += "detail-parti"
        events.document("detail-relance").set(mapOf("title" to "Rando du dimanche", "organizerFirebaseUID" to uid, "organizerName" to "Moi",
            "participantUIDs" to listOf(uid), "participants" to listOf(
                p("Moi", uid, "yes"), p("Léa", "detail-lea", "pending"), p("Sam", null, "pending"),
                p("Tom", "detail-tom", "yes"), p("Parti", "detail-parti", "pending"))))
        // A push or a link asks for the event the same way the card does.
        rule.attendre("Rando du dimanche")
        OuverturesDemandees.ouvrirEvenement("detail-relance")
        rule.attendre(ctx.getString(R.string.evt_detail_relancer))
        rule.onNodeWithText(ctx.getString(R.string.evt_detail_relancer), substring = true).performClick()

        // Expected summary: 1 sent to detail-lea, 1 without an account, 1 failure, joined with " ·
        // ".
        val attendu = listOf(ctx.getString(R.string.evt_relance_envoyees, 1), ctx.getString(R.string.evt_relance_sans_compte, 1),
            ctx.getString(R.string.evt_relance_echecs, 1)).joinToString(" · ")
        // The reminders run on the main thread, whose looper the test turns while it waits.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == attendu }
        // Only Léa, who has an account and has not answered, is reminded: a push and an inbox entry.
        val pushes = BackendStub.donnees.envois.filter { it.optString("eventId") == "detail-relance" }
        // Only sends that carry this event's id are kept; field "a" holds the recipient.
        assertEquals(listOf("detail-lea"), pushes.map { it.getString("a") })
        val inbox = FirebaseFirestore.getInstance().collection("users").document("detail-lea").collection("inbox").get().result.documents
        assertTrue(inbox.any { it.getString("contextId") == "detail-relance" && it.getString("type") == "event" })
        // The organizer is not asked for an answer.
        assertTrue(rule.onAllNodes(hasText(ctx.getString(R.string.evt_detail_oui))).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theEventsBlocksReactShareAListAndPlaceSleepers() {
        val uid = rule.connecter("detail-blocs@example.org")
        val ev = events.document("detail-blocs")
        // Only reactions, sharedList and sleeping are enabled, so these are the blocks the test
        // uses.
        ev.set(mapOf("title" to "Week-end au chalet", "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid),
            "enabledBlocks" to listOf("reactions", "sharedList", "sleeping"),
            "participants" to listOf(p("Moi", uid, "yes"), p("Inès", "detail-ines", "yes"))))
        rule.attendre("Week-end au chalet")
        OuverturesDemandees.ouvrirEvenement("detail-blocs")
        rule.attendre(ctx.getString(R.string.eventdetail_couchages))

        // Reactions: my tap is stored as a live reaction and counted.
        rule.onNodeWithText("🎉").performClick()
        // A reaction document's id is the user's uid, an underscore and the emoji, so there is one
        // document per user and emoji.
        rule.waitUntil(10_000) { ev.collection("liveReactions").document("${uid}_🎉").get().result?.exists() == true }
        // The count, 1, is looked for in the unmerged tree because it sits inside the reaction's
        // button.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("1"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

        // Shared list: an item typed in is added for everyone.
        rule.onNodeWithText(ctx.getString(R.string.eventdetail_liste_commune), substring = true).performClick()
        rule.attendre("Ajouter un élément…")
        // While the list is open, its input is the only text field on screen.
        rule.onNode(hasSetTextAction()).performTextInput("Raclette")
        rule.onNodeWithContentDescription(ctx.getString(R.string.add)).performClick()
        rule.waitUntil(10_000) { ev.collection("sharedList").get().result?.documents?.any { it.getString("text") == "Raclette" } == true }
        rule.attendre("Raclette")
        // The list's close button is the last one, over the detail's.
        rule.onAllNodes(hasContentDescription(ctx.getString(R.string.close))).onLast().performClick()
        // The list counts as closed once no text field is left.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

        // Sleeping: tapping an unassigned guest puts them in the first room with a free place.
        rule.onNodeWithText(ctx.getString(R.string.eventdetail_couchages), substring = true).performClick()
        // Both participants start unassigned. After one tap, one is left unassigned and the room
        // shows 1 of its 2 places taken.
        rule.attendre("Non assignés (2)")
        rule.onNode(hasText("Inès") and hasClickAction()).performClick()
        rule.attendre("Non assignés (1)")
        rule.attendre("1/2")
    }

    @Test
    fun aPhotoRemovedFromTheGalleryLeavesTheEvent() {
        val uid = rule.connecter("detail-photos@example.org")
        val doc = events.document("detail-photos")
        doc.set(mapOf("title" to "Pique-nique", "date" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L)),
            "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid), "photoURLs" to listOf("file:///p1.jpg", "file:///p2.jpg")))
        rule.attendre("Pique-nique")
        OuverturesDemandees.ouvrirEvenement("detail-photos")
        // Each photo has its own Options button, so two photos mean two buttons.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Options")).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(hasContentDescription("Options"))[0].performClick()
        rule.onNodeWithText("Supprimer").performClick()
        // Deleting the first photo leaves only the second URL stored, and a single Options button
        // on screen.
        rule.waitUntil(10_000) { doc.get().result?.get("photoURLs") == listOf("file:///p2.jpg") }
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Options")).fetchSemanticsNodes().size == 1 }
    }
}
