/*
 * Drives the app under Robolectric to check what a composed plan turns into once it is saved: the
 * blocks of the event detail and the entries of the Pot commun tab. Each test signs in with its
 * own address through connecter. It then either builds a plan in the composer and saves it, or
 * writes an event document straight into the events collection. It opens that event through
 * OuverturesDemandees.ouvrirEvenement and waits for the expected texts, scrolling the detail's
 * list with defiler. Firestore state is polled inside waitUntil with a ten-second limit, because
 * saves and listeners land asynchronously.
 */
package fr.fendaro.togezer.plans

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import com.google.firebase.Timestamp
import fr.fendaro.togezer.spots.connecter
import java.util.Date
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.features.plans.PlansAction
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.toucher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.driver.launcherRule
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** What the composer's blocs become once the plan is saved: the event detail's blocks and the Pot commun. */
@RunWith(RobolectricTestRunner::class)
class PlanBlocsTest {

    /**
     * Compose test rule whose activity and activityRule the tests use to read string resources and
     * to reach the activity's Robolectric shadow.
     */
    @get:Rule val rule = launcherRule()

    /**
     * A getter, so every use asks ApplicationProvider again instead of holding a context captured
     * before the rule starts.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Every event the tests create or seed lives in this collection; the getter asks for the
     * Firestore instance on each access.
     */
    private val events get() = FirebaseFirestore.getInstance().collection("events")

    /** Scrolls the event detail (the list of the dialog it opens in) to [texte]. */
    private fun defiler(texte: String) =
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction())).performScrollToNode(hasText(texte, substring = true))

    /**
     * Runs after every test: signing out and OuverturesDemandees.oublier keep the next test from
     * inheriting the previous user or the previous requested opening.
     */
    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        OuverturesDemandees.oublier()
    }

    @Test
    fun aComposedPlansAgendaReactionsAndPotShowOnceSaved() {
        // The value connecter returns is used elsewhere as the signed-in uid; it is not needed
        // here because the composer fills in the organizer.
        rule.connecter("blocs-composer@example.org", PlansAction.NOUVEAU.label)
        rule.toucher(PlansAction.NOUVEAU.label)
        rule.toucher(rule.activity.getString(R.string.plans_nouveau_plan))
        rule.toucher("Name your plan")
        // The title field is found by the example placeholder it shows while empty, so it is
        // matched through composer_titre_exemple rather than through a label.
        rule.onNode(hasSetTextAction() and hasText(ctx.getString(R.string.composer_titre_exemple))).performTextInput("Soirée à blocs")
        rule.onNodeWithText("OK").performClick()
        rule.toucher("Where")
        rule.onNode(hasSetTextAction() and hasText("Place")).performTextInput("Bistrot du coin")
        rule.toucher("What")
        rule.toucher("+ Agenda")
        rule.onNode(hasSetTextAction() and hasText("Note")).performTextInput("Jeux puis dîner")
        rule.toucher("How")
        rule.toucher("+ Group pot")
        rule.onNode(hasSetTextAction() and hasText("Goal (€)")).performTextInput("200")
        rule.onNodeWithText("Save").performClick()
        // Passes only when exactly one document carries this title, so a leftover duplicate keeps
        // it false until the timeout; single() below relies on the same count.
        rule.waitUntil(10_000) { events.whereEqualTo("title", "Soirée à blocs").get().result?.documents?.size == 1 }
        val id = events.whereEqualTo("title", "Soirée à blocs").get().result!!.documents.single().id

        // Asks for the saved event's detail by the document id read back from Firestore, not by
        // its title.
        OuverturesDemandees.ouvrirEvenement(id)
        rule.attendre("🎉")
        defiler("Jeux puis dîner")
        // The pot's line pairs what has been contributed with the goal, in French money format:
        // nothing given yet against the 200 typed in the composer gives "0,00 € / 200,00 €".
        defiler("0,00 € / 200,00 €")
        // The detail is shown in a dialog; it must be closed before the Pot commun tab can be
        // touched.
        rule.onNodeWithContentDescription(ctx.getString(R.string.close)).performClick()

        // The same pot must also appear in the Pot commun tab, found by its event's title and
        // showing the same progress line.
        rule.toucher(PlansAction.POT_COMMUN.label)
        rule.attendre("Soirée à blocs")
        rule.attendre("0,00 € / 200,00 €")
    }

    @Test
    fun aPotBlocWithoutGoalIsCreatedFromTheDetail() {
        val uid = rule.connecter("blocs-cagnotte@example.org", PlansAction.NOUVEAU.label)
        val doc = events.document("blocs-cagnotte")
        // The document enables the cagnotte block but has no cagnotte map, so the detail offers to
        // create the pot instead of showing one.
        doc.set(mapOf("title" to "Cadeau commun", "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid), "enabledBlocks" to listOf("cagnotte")))
        rule.attendre("Cadeau commun")
        OuverturesDemandees.ouvrirEvenement("blocs-cagnotte")
        defiler(ctx.getString(R.string.eventdetail_cagnotte_creer))
        rule.onNode(hasSetTextAction() and hasText(ctx.getString(R.string.eventdetail_cagnotte_objectif))).performTextInput("30")
        rule.toucher(ctx.getString(R.string.eventdetail_cagnotte_creer))
        // The typed "30" must reach Firestore as the Double 30.0: with == on Any, an Int 30 never
        // equals 30.0, so a whole-number write would keep this false until the timeout.
        rule.waitUntil(10_000) { (doc.get().result?.get("cagnotte") as? Map<*, *>)?.get("targetAmount") == 30.0 }
        // Once created, the pot shows nothing contributed against the 30 goal.
        rule.attendre("0,00 € / 30,00 €")
    }

    @Test
    fun theOrganizerEditsHisPlanFromItsDetail() {
        val uid = rule.connecter("blocs-edition@example.org", PlansAction.NOUVEAU.label)
        val doc = events.document("blocs-edition")
        // The date is 86_400_000 ms, one day, after now, so the plan lies in the future.
        doc.set(mapOf("title" to "Apéro à revoir", "placeName" to "Parc", "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid),
            "date" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L))))
        rule.attendre("Apéro à revoir")
        OuverturesDemandees.ouvrirEvenement("blocs-edition")
        // The edit button's text is the pencil emoji followed by the gapsbatch_modifier string.
        rule.toucher("✏️ " + ctx.getString(R.string.gapsbatch_modifier))
        // "Cancel the event" is used as the sign that the composer has opened on this existing
        // plan.
        rule.attendre("Cancel the event")
        // The title now shows both in the detail and in the composer; onLast picks the last match,
        // which the test takes to be the composer's title entry.
        rule.onAllNodesWithText("Apéro à revoir").onLast().performClick()
        rule.onNode(hasSetTextAction() and hasText("Apéro à revoir")).performTextReplacement("Apéro revu")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Save").performClick()
        // Polls the stored title until the save has reached Firestore.
        rule.waitUntil(10_000) { doc.get().result?.getString("title") == "Apéro revu" }
        // The composer closes on the detail, read again.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Cancel the event").fetchSemanticsNodes().isEmpty() }
        rule.attendre("Apéro revu")
    }

    @Test
    fun anEventDescribedInASentenceOpensTheComposerFilledIn() {
        rule.connecter("blocs-voix@example.org", PlansAction.NOUVEAU.label)
        rule.toucher(PlansAction.NOUVEAU.label)
        rule.toucher(ctx.getString(R.string.plans_decrire_evenement))
        // The sentence holds a day and an hour that the analysis is expected to turn into the
        // composer's "when" fields.
        rule.onNode(hasSetTextAction()).performTextInput("Dîner entre potes vendredi à 20h")
        rule.toucher("Analyser avec l'IA")
        rule.attendre("Résultat")
        // Same selector as defiler: the dialog's outermost scrollable list, leaving out lists
        // nested in another scrollable so that onNode finds a single match.
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction())).performScrollToNode(hasText("✓ Ajouter"))
        rule.toucher("✓ Ajouter")
        rule.attendre("Save")
        rule.attendre("Dîner entre potes")
        // The composer's "when" fields hold the day and hour understood.
        val vendredi = java.time.LocalDate.now().with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.FRIDAY)).toString()
        // Each expected value is waited for on its own among the editable fields, so the order in
        // which they appear does not matter.
        listOf(vendredi, "20:00").forEach { v -> rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText(v)).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun theDetailShowsTheWeatherParkingMobilityAndDeliveryOfItsBlocs() {
        val uid = rule.connecter("blocs-pratiques@example.org", PlansAction.NOUVEAU.label)
        // isOutdoor together with coordinates is what the weather check relies on; the three
        // enabled blocks are expected to show parking, mobility and delivery entries.
        events.document("blocs-pratiques").set(mapOf("title" to "Pique-nique au parc", "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid),
            "isOutdoor" to true, "placeLatitude" to 45.76, "placeLongitude" to 4.83, "enabledBlocks" to listOf("parking", "mobility", "delivery")))
        rule.attendre("Pique-nique au parc")
        OuverturesDemandees.ouvrirEvenement("blocs-pratiques")
        // Waited for a second time because the title now has to appear in the opened detail as
        // well as in the list behind it.
        rule.attendre("Pique-nique au parc")
        // Scrolls down to the delivery entry so that the detail's list has composed the blocks
        // checked below.
        defiler("Deliveroo")
        rule.attendre(ctx.getString(R.string.eventdetail_meteo))
        // Parking and mobility entries each show a name with their distance from the place's
        // coordinates.
        rule.attendre("Parking Centre · 240 m")
        rule.attendre("🛴 Lime · 250 m")
    }

    @Test
    fun aPhotoPickedFromThePhoneJoinsTheGalleryBloc() {
        val uid = rule.connecter("blocs-photo@example.org", PlansAction.NOUVEAU.label)
        val doc = events.document("blocs-photo")
        doc.set(mapOf("title" to "Rando photo", "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid), "enabledBlocks" to listOf("photos")))
        rule.attendre("Rando photo")
        OuverturesDemandees.ouvrirEvenement("blocs-photo")
        rule.toucher("Ajouter une photo")
        // The picker (GetContent) answers through Robolectric's activity shadow with an image of the phone.
        val image = Uri.parse("content://media/external/images/1")
        // Makes a small 8×8 bitmap and compresses it to PNG bytes, which are enough to stand as a
        // real image file.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Robolectric's content resolver now serves those bytes for the image's URI when the app
        // opens it.
        shadowOf(ctx.contentResolver).registerInputStream(image, ByteArrayInputStream(png))
        var picker: Intent? = null
        // Drains the activities started for a result until one asks for ACTION_GET_CONTENT;
        // generateSequence stops on null, and intents that do not match are consumed and dropped.
        rule.waitUntil(10_000) {
            rule.activityRule.scenario.onActivity { a -> generateSequence { shadowOf(a).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_GET_CONTENT }?.let { picker = it.intent } }
            picker != null
        }
        // Hands the picker's request its answer with RESULT_OK and the image's URI, as the system
        // picker would.
        rule.activityRule.scenario.onActivity { a -> shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(image)) }
        // The upload ends with exactly one entry in photoURLs.
        rule.waitUntil(10_000) { (doc.get().result?.get("photoURLs") as? List<*>)?.size == 1 }
        // One "Options" button is expected, one for the single photo of the gallery.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Options")).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun aPotInPotCommunOpensItsEventWhichLeadsToThePlace() {
        val uid = rule.connecter("blocs-pot@example.org", PlansAction.NOUVEAU.label)
        // The organizer is another uid and the signed-in user is only a participant; the pot's
        // goal is 50 with a single contribution of 10.
        events.document("blocs-pot").set(mapOf("title" to "Anniv de Zoé", "organizerFirebaseUID" to "zoe", "participantUIDs" to listOf("zoe", uid),
            "placeName" to "Parc", "placeLatitude" to 45.76, "placeLongitude" to 4.83,
            "cagnotte" to mapOf("title" to "Cadeau de Zoé", "targetAmount" to 50, "contributions" to listOf(mapOf("amount" to 10)))))
        // The pot is reached from the Pot commun tab, found by the cagnotte's own title rather
        // than by the event's title.
        rule.toucher(PlansAction.POT_COMMUN.label)
        rule.toucher("Cadeau de Zoé")
        // The directions entry is expected here because the event has a place with coordinates.
        rule.attendre(ctx.getString(R.string.eventdetail_s_y_rendre))
        defiler(ctx.getString(R.string.gapsbatch_contribuer_a_la_cagnotte))
        // The one contribution of 10 against the goal of 50 gives "10,00 € / 50,00 €".
        rule.attendre("10,00 € / 50,00 €")
        // Checks that touching the pot requested the opening of this exact event id.
        assertEquals("blocs-pot", OuverturesDemandees.evenement.value)
    }
}
