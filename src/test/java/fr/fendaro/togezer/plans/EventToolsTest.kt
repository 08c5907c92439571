/*
 * Exercises the tools reached from an event's detail, from Plans and from Spots, against the app
 * with a stub backend. The stub's address is set as a system property once, before any test runs.
 * connecter stores the requested feature flags, then signs in. monEvenement writes an event shared
 * by the user and one guest and opens its detail, waiting for the AI tools entry. The AI answers
 * and the moments come from BackendStub, which the tests fill in. After each test the flags are
 * cleared, the user is signed out and pending openings are forgotten.
 */
package fr.fendaro.togezer.plans

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.features.plans.PlansAction
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.connecter
import fr.fendaro.togezer.spots.toucher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub
import stubs.driver.launcherRule

/** The event's tools (bill split, AI tools) from its detail, the planner and experiences from Plans, the trip oracle, the place ideas chat from Spots. */
@RunWith(RobolectricTestRunner::class)
class EventToolsTest {

    @get:Rule val rule = launcherRule()

    companion object {
        // @BeforeClass with @JvmStatic runs once, before any instance is built or its rule starts
        // the app.
        @JvmStatic @BeforeClass fun backend() { System.setProperty("togezer.backend", BackendStub.start()) }
    }

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val flags get() = ctx.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE)

    private fun connecter(email: String, vararg drapeaux: String): String {
        // commit writes at once rather than in the background, so each flag is stored before
        // signing in.
        drapeaux.forEach { flags.edit().putBoolean(it, true).commit() }
        return rule.connecter(email, PlansAction.NOUVEAU.label)
    }

    /** My event [id] with Inès, opened on its detail. */
    private fun monEvenement(uid: String, id: String, titre: String) {
        FirebaseFirestore.getInstance().collection("events").document(id).set(mapOf("title" to titre, "organizerFirebaseUID" to uid,
            "participantUIDs" to listOf(uid), "participants" to listOf(mapOf("name" to "Moi", "firebaseUID" to uid, "rsvp" to "yes"),
                mapOf("name" to "Inès", "firebaseUID" to "ines", "rsvp" to "yes"))))
        rule.attendre(titre)
        OuverturesDemandees.ouvrirEvenement(id)
        rule.attendre(ctx.getString(R.string.eventdetail_outils_ia))
    }

    @After
    fun fin() {
        flags.edit().clear().commit()
        FirebaseAuth.getInstance().signOut()
        OuverturesDemandees.oublier()
    }

    @Test
    fun aBillTypedInIsSharedBetweenTheGuests() {
        monEvenement(connecter("outils-note@example.org"), "outils-note", "Resto du port")
        rule.toucher(ctx.getString(R.string.splitbill_split_de_note))
        rule.attendre("Moi")
        // The first field takes the item's name and the second its price.
        val champs = rule.onAllNodes(hasSetTextAction())
        champs[0].performTextInput("Pizza")
        champs[1].performTextInput("30")
        rule.onAllNodesWithText("+")[0].performClick()
        rule.attendre("Pizza")
        // %.2f follows the default locale's decimal mark, so the expected amount is formatted the
        // same way as the screen's.
        rule.attendre("%.2f €".format(30.0))
        // Moi and Inès, the event's participants, each owe half.
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("PARTICIPANTS"))).performScrollToNode(hasText("%.2f €".format(15.0)))
        rule.attendre("%.2f €".format(15.0))
    }

    @Test
    fun theSeatingPlanSeatsGuestsUpToTheTablesSeats() {
        monEvenement(connecter("outils-table@example.org"), "outils-table", "Mariage de Lou")
        rule.toucher("🪑 " + ctx.getString(R.string.eventdetail_plan_de_table))
        val champs = rule.onAllNodes(hasSetTextAction())
        champs[0].performTextInput("Table 1")
        // A table named Table 1 with one seat.
        champs[1].performTextInput("1")
        rule.toucher("Ajouter la table")
        rule.toucher("+ Inès")
        // The title shows seats taken over seats, 1/1, once one guest is seated.
        rule.attendre("Table 1 · 1/1")
        // The table is full: Moi can't be seated at it.
        assertTrue(rule.onAllNodes(hasText("+ Moi")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theAiToolsStartTheDjModeAndAssembleTheSplitStory() {
        // The djMode and splitStory flags are set before sign-in so that both tools are offered.
        val uid = connecter("outils-ia@example.org", "djMode", "splitStory")
        // Two text moments for this event are put in the stub. The assembled story must open its
        // first chapter with the first author and quote the second.
        listOf("Inès" to "On a dansé", "Tom" to "Le gâteau !").forEach { (qui, quoi) ->
            BackendStub.donnees.liste("moments/outils-ia").add(JSONObject(mapOf("type" to "text", "content" to quoi, "authorName" to qui, "authorUID" to qui)))
        }
        monEvenement(uid, "outils-ia", "Anniv de Tom")
        rule.toucher(ctx.getString(R.string.eventdetail_outils_ia))
        rule.toucher("DJ Mode")
        rule.toucher("Lancer le DJ Mode")
        rule.attendre("Queue DJ")
        rule.toucher(ctx.getString(R.string.ai_fermer))
        rule.toucher("Split Story")
        rule.toucher("Assembler le récit")
        rule.attendre("Chapitre 1 — Inès")
        rule.attendre("Tom partage « Le gâteau ! »")
    }

    @Test
    fun thePhotoCuratorsAlbumIsThereWhenItOpensAgain() {
        val uid = connecter("outils-curateur@example.org")
        // A single photo moment by one author, counted as "1 photo(s)".
        BackendStub.donnees.liste("moments/outils-curateur").add(JSONObject(mapOf("type" to "photo", "content" to "https://example.org/p.jpg",
            "authorName" to "Inès", "authorUID" to "ines")))
        monEvenement(uid, "outils-curateur", "Pique-nique")
        rule.toucher(ctx.getString(R.string.eventdetail_outils_ia))
        rule.toucher(ctx.getString(R.string.seraphineais_photographe_ia))
        rule.toucher("Curation IA")
        rule.attendre("1 photo(s) de Inès")
        // Back in the tools and opened again, it shows the album the server kept for the event.
        rule.toucher("← " + ctx.getString(R.string.parity_screens_retour))
        rule.toucher(ctx.getString(R.string.seraphineais_photographe_ia))
        rule.attendre("1 photo(s) de Inès")
    }

    @Test
    fun thePlannersPlanOpensTheComposerFilledIn() {
        connecter("outils-planner@example.org")
        rule.toucher(PlansAction.NOUVEAU.label)
        rule.toucher(ctx.getString(R.string.ai_planner_title))
        rule.onNode(hasSetTextAction()).performTextInput("Dîner chez Lou samedi à 20h à Lyon")
        rule.onNodeWithContentDescription(ctx.getString(R.string.send)).performClick()
        rule.attendre("Plan prêt")
        rule.toucher(ctx.getString(R.string.ai_planner_create_event))
        rule.attendre("Save")
        rule.attendre("Dîner chez Lou")
        // The composer's "when" fields hold the planned day and hour.
        val samedi = java.time.LocalDate.now().with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.SATURDAY)).toString()
        // Each value must sit in an editable field, not just appear somewhere on screen.
        listOf(samedi, "20:00").forEach { v -> rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText(v)).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun experiencesAreFoundForADestinationOrACategory() {
        // The experienceNetwork flag turns on the experiences entry.
        connecter("outils-experiences@example.org", "experienceNetwork")
        rule.toucher(ctx.getString(R.string.plans_experiences))
        rule.onNode(hasSetTextAction()).performTextInput("Annecy")
        rule.toucher("Chercher")
        rule.attendre("Visite à pied de Annecy")
        // A category asks again, for the destination typed, and keeps only that category's offers.
        rule.toucher("Gastronomie")
        rule.attendre("Table partagée à Annecy")
        // Offers outside the chosen category, such as the walking tour, must disappear.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Visite à pied", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theSpotsPlaceIdeasChatAnswersWhatIAsk() {
        connecter("outils-reco@example.org")
        rule.toucher(Tab.Spots.label)
        rule.toucher(ctx.getString(R.string.spots_reco_lieux))
        rule.attendre("Qu'est-ce qui te ferait plaisir ?")
        rule.onNode(hasSetTextAction() and hasText("Un lieu, une envie…")).performTextInput("Un bar à cocktails")
        // onLast picks the last "Envoyer" node in the tree.
        rule.onAllNodes(hasContentDescription("Envoyer")).onLast().performClick()
        rule.attendre("Un bar à cocktails")
        rule.attendre("Pour « Un bar à cocktails »")
    }

    @Test
    fun theTripOracleAnswersAQuestionTakenFromItsTiles() {
        val uid = connecter("outils-oracle@example.org")
        // A trip whose only member and organizer is the signed-in user, with Annecy as its
        // destination.
        FirebaseFirestore.getInstance().collection("trips").document("trip-oracle").set(mapOf("title" to "Virée à Annecy", "destination" to "Annecy",
            "memberUIDs" to listOf(uid), "organizerUID" to uid, "organizerName" to "Moi",
            "members" to listOf(mapOf("displayName" to "Moi", "firebaseUID" to uid, "status" to "accepted"))))
        rule.toucher(PlansAction.NOUVEAU.label)
        // The trips list runs below the window: the card is scrolled into view before its touch.
        val listes = rule.onAllNodes(hasScrollToNodeAction() and !hasAnyAncestor(isDialog()))
        // Any scrollable outside a dialog may hold the trip list, so each one is tried until one
        // can scroll to the card. runCatching turns a failed scroll into another try of the poll.
        rule.waitUntil(10_000) { listes.fetchSemanticsNodes().indices.any { i -> runCatching { listes[i].performScrollToNode(hasText("Virée à Annecy", substring = true)) }.isSuccess } }
        rule.toucher("Virée à Annecy")
        val oracle = ctx.getString(R.string.tripdetail_oracle_ia_du_voyage)
        val liste = hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction())
        // Waits until the trip dialog has exactly one outermost list, so that onNode finds a
        // single match.
        rule.waitUntil(10_000) { rule.onAllNodes(liste).fetchSemanticsNodes().size == 1 }
        rule.onNode(liste).performScrollToNode(hasText(oracle))
        rule.toucher(oracle)
        // A tile puts its question in the field; sending it asks the AI about the trip.
        rule.toucher("Où manger ce soir ?")
        rule.onAllNodes(hasContentDescription(ctx.getString(R.string.send))).onLast().performClick()
        // The expected reply holds the question followed by the trip's destination, Annecy, in
        // parentheses.
        rule.attendre("Où manger ce soir ? (Annecy)")
    }
}
