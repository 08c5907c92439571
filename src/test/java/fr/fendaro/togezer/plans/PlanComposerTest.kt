/*
 * Drives the plan composer end to end under Robolectric, checking what each action writes to the
 * events collection in Firestore and what the screen shows afterwards. New plans are built through
 * nouveauPlan, which fills the title and the place from the Nouveau tab. Existing plans are seeded
 * by ouvrirMonPlan and opened from that tab. Outcomes are read back from Firestore with champ and
 * evenement, inside waitUntil loops, because saves land asynchronously. Some tests swap in the
 * GeocodeurStandIn shadow for addresses, or read the activity shadow to see outgoing intents and
 * toasts.
 */
package fr.fendaro.togezer.plans

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.plans.PlansAction
import fr.fendaro.togezer.spots.connecter
import fr.fendaro.togezer.spots.toucher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.driver.launcherRule
import stubs.geocodage.GeocodeurStandIn
import java.util.Date

/**
 * Each test signs in as a distinct user with its own event ids, so the documents seeded by one
 * test do not satisfy another test's queries.
 */
@RunWith(RobolectricTestRunner::class)
class PlanComposerTest {

    /**
     * Compose test rule over the launched activity; its activity gives string resources and its
     * activityRule gives access to the activity's Robolectric shadow.
     */
    @get:Rule val rule = launcherRule()

    private val events = FirebaseFirestore.getInstance().collection("events")

    /**
     * Matches on the unmerged tree and by substring, so text that sits inside a merged node, or
     * inside a longer label, still ends the wait.
     */
    private fun AndroidComposeTestRule<*, *>.attendre(texte: String) =
        waitUntil(10_000) { onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Un de mes plans à finaliser, ouvert dans le composeur depuis l'onglet Nouveau. */
    private fun ouvrirMonPlan(id: String, titre: String, uid: String, champs: Map<String, Any> = emptyMap()) {
        // The extra champs are added after the defaults with Map plus, so any key they repeat
        // replaces the default; the date lies one day ahead so the plan is still upcoming.
        events.document(id).set(mapOf("id" to id, "title" to titre, "placeName" to "Parc", "status" to "scheduled", "organizerFirebaseUID" to uid,
            "participantUIDs" to listOf(uid), "date" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L))) + champs)
        // The seeded plan is expected in the Nouveau tab; touching its title opens it in the
        // composer.
        rule.onNodeWithText(PlansAction.NOUVEAU.label).performClick()
        rule.attendre(titre)
        rule.onNodeWithText(titre, substring = true).performClick()
        // "Cancel the event" only appears in the composer of an existing plan, so it marks that
        // the plan is open.
        rule.attendre("Cancel the event")
    }

    /**
     * Reads one field of one event as it stands now; it yields null when the field is absent or
     * was removed, and the callers poll it inside waitUntil.
     */
    private fun champ(id: String, cle: String) = events.document(id).get().result?.get(cle)

    /**
     * Signs out after every test, so the next test's connecter starts with no user.
     */
    @After
    fun fin() = FirebaseAuth.getInstance().signOut()

    /** A new plan from the Nouveau tab's entry, with its title and place. */
    private fun nouveauPlan(titre: String, lieu: String = "Bistrot du coin") {
        // Same path as a user: open Nouveau, create a plan, name it in the title dialog, then type
        // the place in the "Where" section.
        rule.onNodeWithText(PlansAction.NOUVEAU.label).performClick()
        rule.attendre(rule.activity.getString(R.string.plans_nouveau_plan))
        rule.onNodeWithText(rule.activity.getString(R.string.plans_nouveau_plan)).performClick()
        rule.attendre("Name your plan")
        rule.onNodeWithText("Name your plan", substring = true).performClick()
        // The title field is found by the example placeholder it shows while empty.
        rule.onNode(hasSetTextAction() and hasText(rule.activity.getString(R.string.composer_titre_exemple))).performTextInput(titre)
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Where", substring = true).performClick()
        rule.onNode(hasSetTextAction() and hasText("Place")).performTextInput(lieu)
    }

    /**
     * singleOrNull returns null when no document or several documents carry the title, so
     * duplicates never pass as a saved plan.
     */
    private fun evenement(titre: String) = events.whereEqualTo("title", titre).get().result?.documents?.singleOrNull()

    @Test
    fun aNewPlanFromTheComposerIsSavedAsAnEvent() {
        val uid = rule.connecter("composer-new@example.org", PlansAction.NOUVEAU.label)
        rule.onNodeWithText(PlansAction.NOUVEAU.label).performClick()
        rule.attendre(rule.activity.getString(R.string.plans_nouveau_plan))
        // Save is first pressed on an empty plan: the composer must list both missing fields and
        // write nothing, then Cancel closes the prompt.
        rule.onNodeWithText(rule.activity.getString(R.string.plans_nouveau_plan)).performClick()
        // Nothing is written while the title and the place are missing.
        rule.attendre("Save")
        rule.onNodeWithText("Save").performClick()
        rule.attendre("Missing: title, place")
        rule.onNodeWithContentDescription("Cancel").performClick()
        nouveauPlan("Apéro du composeur")
        rule.onNodeWithText("Save").performClick()
        // The saved event must have the typed place and be owned by the signed-in uid. That uid
        // must be its only participant, and isConfirmed must be false, since Save alone does not
        // launch it.
        rule.waitUntil(10_000) { evenement("Apéro du composeur") != null }
        val doc = evenement("Apéro du composeur")!!
        assertEquals("Bistrot du coin", doc.getString("placeName"))
        assertEquals(uid, doc.getString("organizerFirebaseUID"))
        assertEquals(listOf(uid), doc.get("participantUIDs"))
        assertEquals(false, doc.getBoolean("isConfirmed"))
    }

    @Test
    @Config(shadows = [GeocodeurStandIn::class])
    fun aNewPlanAtAnAddressIsSavedWithItsCoordinates() {
        rule.connecter("composer-place@example.org", PlansAction.NOUVEAU.label)
        nouveauPlan("Fromages à Oberkampf", lieu = "Chez Paul")
        // An address typed under the GeocodeurStandIn shadow must be saved with the coordinates
        // the test expects, within 1e-6.
        rule.onNode(hasSetTextAction() and hasText("Address")).performTextInput("12 rue Oberkampf")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { evenement("Fromages à Oberkampf") != null }
        val doc = evenement("Fromages à Oberkampf")!!
        assertEquals(48.8650, doc.getDouble("placeLatitude")!!, 1e-6)
        assertEquals(2.3780, doc.getDouble("placeLongitude")!!, 1e-6)
    }

    @Test
    fun changingThePlaceOfMyPlanDropsItsOldPosition() {
        val uid = rule.connecter("composer-lieu@example.org", PlansAction.NOUVEAU.label)
        // The plan starts with coordinates, so the test can check that they do not outlive a
        // change of place.
        ouvrirMonPlan("plan-deplace", "Apéro déplacé", uid, mapOf("placeLatitude" to 48.0, "placeLongitude" to 2.0))
        rule.onNodeWithText("Where", substring = true).performClick()
        rule.toucher("+ Location")
        // A new place is typed without an address.
        rule.onNode(hasSetTextAction() and hasText("Place")).performTextInput("Chez Lou")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { champ("plan-deplace", "placeName") == "Chez Lou" }
        // Once the new name is stored, the old latitude must be gone; champ yields null whether
        // the field was deleted or set to null.
        assertEquals(null, champ("plan-deplace", "placeLatitude"))
    }

    @Test
    fun aDayTheBandSuggestsFixesTheOpenDateOfMyPlanInTheEvening() {
        val uid = rule.connecter("composer-dispo@example.org", PlansAction.NOUVEAU.label)
        val demain = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DATE, 1) }
        // Marks tomorrow as available for this user in the band's slots, keyed by
        // BandAvailabilityService.dayKey so that the key matches what the app reads.
        FirebaseFirestore.getInstance().collection("bandAvailability").document("bande-dispo").collection("slots").document(uid)
            .set(mapOf(fr.fendaro.togezer.features.detail.BandAvailabilityService.dayKey(demain.time) to "available"))
        // The plan belongs to that band and its date is still open, which is the case in which the
        // band's free days are offered.
        ouvrirMonPlan("plan-a-fixer", "Apéro à fixer", uid, mapOf("bandeID" to "bande-dispo", "dateIsTBD" to true))
        // The label counts the members free on a day; with the single slot written above it reads
        // "1 dispo".
        rule.toucher("1 dispo")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { champ("plan-a-fixer", "dateIsTBD") == false }
        val c = java.util.Calendar.getInstance().apply { time = (champ("plan-a-fixer", "date") as Timestamp).toDate() }
        // The fixed date must be tomorrow at 19:00: the values read from the stored date for day
        // of month, hour and minute must be [tomorrow's day, 19, 0].
        assertEquals(listOf(demain.get(java.util.Calendar.DAY_OF_MONTH), 19, 0), listOf(java.util.Calendar.DAY_OF_MONTH, java.util.Calendar.HOUR_OF_DAY, java.util.Calendar.MINUTE).map(c::get))
    }

    /** The transport bloc rents a car at the destination, priced by the plan's days; an offer opens GetRentACar by the affiliate link. */
    @Test
    @Config(shadows = [GeocodeurStandIn::class])
    fun theTransportBlocRentsACarAtTheDestinationThroughTheAffiliateLink() {
        // The address typed later under the GeocodeurStandIn shadow gives the destination the
        // coordinates that the car offers are placed at.
        rule.connecter("composer-voiture@example.org", PlansAction.NOUVEAU.label)
        nouveauPlan("Vélo au parc")
        rule.toucher("How")
        rule.toucher("+ Destination")
        rule.onNode(hasSetTextAction() and hasText("Destination")).performTextInput("Parc de la Tête d'Or")
        rule.toucher("+ Transport")
        // The composer's scrollable list inside its dialog; performScrollToNode brings blocs below
        // the fold into view before they are touched.
        val liste = hasScrollToNodeAction() and hasAnyAncestor(isDialog())
        rule.onNode(liste).performScrollToNode(hasText("Rent a car"))
        rule.toucher("Rent a car")
        // An offer reads as car class, agency position and price; the test expects a compact car
        // at 35.0 EUR.
        rule.attendre("🚗 compact · Agence 45.777, 4.856 · 35.0 EUR")
        rule.toucher("🚗 compact")
        var ouverture: Intent? = null
        // Polls the activity's shadow until touching the offer has started an activity, and keeps
        // that intent.
        rule.waitUntil(10_000) { rule.activityRule.scenario.onActivity { ouverture = shadowOf(it).nextStartedActivity }; ouverture != null }
        // The opened intent must carry the exact affiliate address, marker and locale included.
        assertEquals("https://getrentacar.tpk.lv/Togezer?marker=togezer_android&locale=fr", ouverture!!.dataString)
    }

    @Test
    fun theHowBlocsOfferPartnersHotelsAndFlightsToTheDestination() {
        rule.connecter("composer-resa@example.org", PlansAction.NOUVEAU.label)
        nouveauPlan("Week-end réservé")
        rule.toucher("How")
        rule.toucher("+ Destination")
        // Hotels and flights are both looked up for this destination.
        rule.onNode(hasSetTextAction() and hasText("Destination")).performTextInput("Lisbonne")
        rule.toucher("+ Accommodation")
        val liste = hasScrollToNodeAction() and hasAnyAncestor(isDialog())
        rule.onNode(liste).performScrollToNode(hasText("Search hotels"))
        // The partner's name must show before any search is run.
        rule.attendre("Booking.com")
        rule.toucher("Search hotels")
        rule.attendre("Grand Hôtel Lisbonne ★★★★")
        rule.toucher("+ Transport")
        rule.onNode(liste).performScrollToNode(hasText("Search flights"))
        // The departure city is typed before the flight search, which then shows a route from it
        // to the destination.
        rule.onNode(hasSetTextAction() and hasText("From")).performTextInput("Paris")
        rule.toucher("Search flights")
        rule.onNode(liste).performScrollToNode(hasText("Togezer Air", substring = true))
        rule.attendre("PAR → LIS")
    }

    @Test
    fun myFirstNewPlanShowsTheFirstEventMilestoneOnlyOnce() {
        rule.connecter("composer-jalon@example.org", PlansAction.NOUVEAU.label)
        nouveauPlan("Premier apéro")
        rule.onNodeWithText("Save").performClick()
        // The looper is idled inside the wait so that toasts posted by the save are actually shown
        // before ShadowToast is asked about them.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.showedToast("🎉 Premier événement créé !") }
        // Forgets the toasts seen so far, so the check below only sees what the second save shows.
        ShadowToast.reset()
        nouveauPlan("Deuxième apéro")
        rule.onNodeWithText("Save").performClick()
        // Waits for the plain save confirmation of the second plan, then asserts that the
        // milestone toast did not come back.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast()?.startsWith("Plan sauvegardé") == true }
        assertFalse(ShadowToast.showedToast("🎉 Premier événement créé !"))
    }

    @Test
    fun launchingANewPlanConfirmsIt() {
        rule.connecter("composer-launch@example.org", PlansAction.NOUVEAU.label)
        nouveauPlan("Ciné lancé")
        // Launch, unlike Save, must store the plan with isConfirmed set to true.
        rule.onNodeWithText("Launch").performClick()
        rule.waitUntil(10_000) { evenement("Ciné lancé")?.getBoolean("isConfirmed") == true }
    }

    @Test
    fun invitingFromANewPlanSavesItThenAddsTheGuest() {
        rule.connecter("composer-invite@example.org", PlansAction.NOUVEAU.label)
        nouveauPlan("Pique-nique invité")
        rule.onNodeWithText("Who", substring = true).performClick()
        // Scrolls the composer's list to the Invite button of the "Who" section.
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText("Invite"))
        rule.onNodeWithText("Invite").performClick()
        // The recipient picker: the typed address is offered as a direct entry, named, then invited.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("SelecteurDestinataires.tf.recherche")).fetchSemanticsNodes().isNotEmpty() }
        // The typed address has no contact behind it, so the picker is expected to offer it as a
        // direct entry.
        rule.onNodeWithTag("SelecteurDestinataires.tf.recherche").performTextInput("zoe@example.org")
        val liste = hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("SelecteurDestinataires.screen.main"))
        // performScrollToNode throws until the direct-entry button exists; runCatching turns each
        // failed attempt into false, so the wait keeps trying.
        rule.waitUntil(10_000) { runCatching { rule.onNode(liste).performScrollToNode(hasTestTag("SelecteurDestinataires.btn.saisieDirecte")) }.isSuccess }
        rule.onNodeWithTag("SelecteurDestinataires.btn.saisieDirecte").performClick()
        rule.onNodeWithTag("SelecteurDestinataires.tf.nomSaisie").performTextInput("Zoé")
        rule.onNodeWithTag("SelecteurDestinataires.btn.ajouterSaisie").performClick()
        rule.onNodeWithTag("SelecteurDestinataires.btn.inviter").performClick()
        // Inviting first saves the new plan; its participants list must then hold an entry with
        // the name that was typed.
        rule.waitUntil(10_000) { (evenement("Pique-nique invité")?.get("participants") as? List<*>).orEmpty().any { (it as Map<*, *>)["name"] == "Zoé" } }
    }

    @Test
    fun suspendingThenRestoringMyPlanTellsTheGuests() {
        val uid = rule.connecter("composer-cancel@example.org", PlansAction.NOUVEAU.label)
        ouvrirMonPlan("composer-cancel-1", "Rando du dimanche", uid)
        // The reason typed before Suspend must be stored as cancelReason.
        rule.onNode(hasSetTextAction() and hasText("Reason")).performTextInput("Pluie annoncée")
        rule.onNodeWithText("Suspend").performClick()
        rule.waitUntil(10_000) { champ("composer-cancel-1", "isCancelled") == true }
        assertEquals("Pluie annoncée", champ("composer-cancel-1", "cancelReason"))
        // Guests are told through a message whose contextKey is "event:" followed by the event id.
        val messages = FirebaseFirestore.getInstance().collection("tchatgzMessages").whereEqualTo("contextKey", "event:composer-cancel-1")
        rule.waitUntil(10_000) { messages.get().result?.documents?.isNotEmpty() == true }
        val message = messages.get().result!!.documents.single()
        assertEquals(true, message.getBoolean("isCritical"))
        // The message is critical and goes to the plan's participants, here only the organizer's
        // own uid.
        assertEquals(listOf(uid), message.get("audienceUIDs"))
        rule.attendre("Restore")
        rule.onNodeWithText("Restore").performClick()
        // Restore clears both the cancelled flag and the stored reason.
        rule.waitUntil(10_000) { champ("composer-cancel-1", "isCancelled") == false }
        assertEquals(null, champ("composer-cancel-1", "cancelReason"))
    }

    @Test
    fun deletingMyPlanAsksOnceMoreThenRemovesIt() {
        val uid = rule.connecter("composer-delete@example.org", PlansAction.NOUVEAU.label)
        ouvrirMonPlan("composer-delete-1", "Barbecue annulé", uid)
        // Delete asks for a second confirmation before anything is removed.
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Confirm deletion").performClick()
        // The wait is longer here, up to 15 seconds, until the document no longer exists.
        rule.waitUntil(15_000) { events.document("composer-delete-1").get().result?.exists() == false }
        // The composer closes on the Plans tab.
        rule.attendre(PlansAction.NOUVEAU.label)
    }
}
