/*
 * Runs Robolectric UI tests of the Plans tab as a freshly created user. Each test signs up through
 * FirebaseAuth, waits for currentUser, and writes documents into events, privateEvents or
 * colocations. It then checks what the tab lists, what the PlansAction chips filter, the
 * private-event dashboard, editor and wizard, the shared pot and the home-screen widget. Firestore
 * writes are not awaited; the waits on screen text, on widget views or on re-read documents carry
 * the timing. Every test signs out at the end. No feature flags or backend property are set here.
 */
package fr.fendaro.togezer.plans

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import android.appwidget.AppWidgetManager
import android.widget.TextView
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.extra.TogezerWidgetProvider
import fr.fendaro.togezer.features.plans.PlansAction
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.driver.launcherRule
import stubs.driver.screenTexts
import java.util.Date

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: the floating buttons above the tabs leave the small default window too little room.
@Config(qualifiers = "w411dp-h891dp")
class PlansTabTest {

    /**
     * The launcher rule every test drives; attendre and activity access go through it.
     */
    @get:Rule val rule = launcherRule()

    /**
     * Waits up to 10 seconds for any node, unmerged tree included, containing texte as a
     * substring.
     */
    private fun AndroidComposeTestRule<*, *>.attendre(texte: String) =
        waitUntil(10_000) { onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @After
    fun fin() = FirebaseAuth.getInstance().signOut()

    @Test
    fun thePlansTabListsTheEventsIOrganizeOrJoin() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("plans-tab@example.org", "secret-123")
        // Account creation is asynchronous, so the uid is only read once currentUser is set.
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Tomorrow: upcoming, and within the two-day reminder window.
        val demain = Timestamp(Date(System.currentTimeMillis() + 86_400_000L))
        val events = FirebaseFirestore.getInstance().collection("events")
        // Organized by me and joined by me.
        events.document("plans-tab-1").set(mapOf("title" to "Pique-nique au parc", "date" to demain, "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid)))
        // Organized by someone else, with me among the participantUIDs. Its participants list has
        // three entries, one known only by a contact.
        events.document("plans-tab-2").set(mapOf("title" to "Soirée jeux", "date" to demain, "organizerFirebaseUID" to "quelqu-un", "participantUIDs" to listOf("quelqu-un", uid),
            "participants" to listOf(mapOf("firebaseUID" to "quelqu-un"), mapOf("firebaseUID" to uid), mapOf("contact" to "zoe@example.org"))))
        // Does not include me, so it must never appear.
        events.document("plans-tab-3").set(mapOf("title" to "Plan des autres", "date" to demain, "organizerFirebaseUID" to "quelqu-un", "participantUIDs" to listOf("quelqu-un")))
        // A plan whose date is still to be fixed, made three days ago: neither dated nor closed by that day.
        events.document("plans-tab-4").set(mapOf("title" to "Apéro à fixer", "date" to Timestamp(Date(System.currentTimeMillis() - 3 * 86_400_000L)),
            "dateIsTBD" to true, "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid)))
        rule.attendre("Apéro à fixer")
        rule.attendre("Pique-nique au parc")
        rule.attendre("Soirée jeux")
        // Its card counts the three participants its detail lists, the guest invited by e-mail too.
        rule.attendre("👥 3")
        // screenTexts reads every text on screen, which checks that no node shows the plan at all.
        assertFalse(rule.screenTexts().any { "Plan des autres" in it })
        // Tomorrow's plans are reminders too; the invitation is a new plan.
        rule.onNodeWithText(PlansAction.RAPPEL.label).performClick()
        rule.attendre("Rappels & actions")
        rule.attendre("Pique-nique au parc")
        // The new-plans chip lists the other organizer's invitation and my undated, unconfirmed
        // plan.
        rule.onNodeWithText(PlansAction.NOUVEAU.label).performClick()
        rule.attendre("NOUVEAUX PLANS")
        rule.attendre("Soirée jeux")
        rule.attendre("Apéro à fixer")
    }

    @Test
    fun theHomeScreenWidgetShowsMyNextPlanAndPoints() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val widget = shadowOf(AppWidgetManager.getInstance(ctx))
        // A widget instance of TogezerWidgetProvider with its layout, created before sign-in so
        // the test can read its views later.
        val id = widget.createWidget(TogezerWidgetProvider::class.java, R.layout.widget_togezer)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("plans-widget@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseFirestore.getInstance().collection("events").document("plans-widget-1").set(mapOf("title" to "Ciné du widget",
            "placeName" to "Le Rex", "date" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L)), "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid)))
        rule.attendre("Ciné du widget")
        // Reads a TextView's text from the widget's current view by id; the !! fails the test if
        // the view is missing.
        val texte = { v: Int -> widget.getViewFor(id).findViewById<TextView>(v)!!.text.toString() }
        // The plan showing in the app does not mean the widget has updated, so the widget's title
        // is polled separately.
        rule.waitUntil(10_000) { "Ciné du widget" in texte(R.id.widget_event_title) }
        assertEquals(true, "Le Rex" in texte(R.id.widget_event_detail))
        // Only the suffix is checked, since the point count is not set by this test.
        assertEquals(true, texte(R.id.widget_points).endsWith(" points"))
    }

    @Test
    fun aPrivateEventOpensItsDashboardAndItsEditorSaves() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("plans-nt@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val doc = FirebaseFirestore.getInstance().collection("privateEvents").document("plans-nt-1")
        doc.set(mapOf("title" to "Mariage de Zoé", "kind" to "mariage", "primaryOrganizer" to uid, "places" to listOf(mapOf("name" to "Mairie", "address" to "1 place")),
            "invitees" to listOf(mapOf("name" to "Léa", "rsvp" to "yes"))))
        // The new-plans chip is where this private event is listed.
        rule.attendre(PlansAction.NOUVEAU.label)
        rule.onNodeWithText(PlansAction.NOUVEAU.label).performClick()
        rule.attendre("Mariage de Zoé")
        rule.onNodeWithText("Mariage de Zoé", substring = true).performClick()
        // "Lieux" is a dashboard section, so seeing it means the dashboard opened.
        rule.attendre("Lieux")
        // The dashboard's "Modifier" button opens the editor (as its top bar's pencil does).
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction())).performScrollToNode(hasText("✏️ Modifier"))
        rule.onNodeWithText("✏️ Modifier").performClick()
        rule.attendre("Enregistrer")
        // The title field is found by its "Titre" label; performTextReplacement replaces the whole
        // text rather than appending.
        rule.onNode(hasSetTextAction() and hasText("Titre")).performTextReplacement("Mariage de Zoé et Tom")
        // The theme tab's swatches mark the event's colour (the default one here) as chosen.
        rule.onAllNodes(hasScrollToNodeAction() and hasAnyDescendant(hasText("Infos"))).onLast().performScrollToNode(hasText("Thème"))
        rule.onNodeWithText("Thème").performClick()
        // Exactly one node described "OK": a single swatch is marked as chosen.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("OK")).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Enregistrer").performClick()
        // Each poll reads the document again, until the save has written updatedAt.
        rule.waitUntil(10_000) { doc.get().result?.getTimestamp("updatedAt") != null }
        // Saving keeps the guests' answers; the editor closes on the dashboard, read again.
        assertEquals(listOf(mapOf("name" to "Léa", "rsvp" to "yes")), doc.get().result?.get("invitees"))
        // The editor closing removes its save button; the dialog then shows the new title.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Enregistrer")).fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Mariage de Zoé et Tom", substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun thePrivateEventWizardCreatesOurTogezer() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("plans-nt-new@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        rule.attendre(PlansAction.NOUVEAU.label)
        rule.onNodeWithText(PlansAction.NOUVEAU.label).performClick()
        // The option's text starts with an emoji and may be below the fold, so it is scrolled to
        // first.
        rule.onNodeWithText("✨ " + ApplicationProvider.getApplicationContext<android.content.Context>().getString(fr.fendaro.togezer.R.string.gapsbatch_notre_togezer)).performScrollTo().performClick()
        // Choosing the wedding kind sets the kind and emoji that the assertion at the end reads.
        rule.onNodeWithText("💍  Mariage").performClick()
        rule.onNodeWithText("Suivant →").performClick()
        rule.onNode(hasSetTextAction() and hasText("Titre")).performTextInput("Mariage de Léa")
        rule.onNodeWithText("Suivant →").performClick()
        rule.onNode(hasSetTextAction() and hasText("Nom du lieu")).performTextInput("Mairie")
        rule.onNodeWithText("Suivant →").performClick()
        rule.onNode(hasSetTextAction() and hasText("Nom de l'invité")).performTextInput("Zoé")
        // Several nodes may carry the add description; the last one adds the typed guest.
        rule.onAllNodes(hasContentDescription(ApplicationProvider.getApplicationContext<android.content.Context>().getString(fr.fendaro.togezer.R.string.add))).onLast().performClick()
        rule.onNodeWithText("✨ Créer").performClick()
        // It is listed with my big moments.
        rule.attendre("MES GRANDS MOMENTS")
        rule.attendre("Mariage de Léa")
        // single fails unless exactly one private event lists me as primaryOrganizer.
        val nt = FirebaseFirestore.getInstance().collection("privateEvents").whereEqualTo("primaryOrganizer", uid).get().result!!.documents.single()
        // The kind's emoji is stored with it, and a guest added in the wizard starts as pending.
        assertEquals(listOf("mariage", "💍", listOf(mapOf("name" to "Zoé", "rsvp" to "pending"))), listOf(nt.getString("kind"), nt.getString("kindEmoji"), nt.get("invitees")))
    }

    @Test
    fun theSharedPotListsMyFlatsharesAndOpenMoneyPots() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("plans-pot@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val db = FirebaseFirestore.getInstance()
        // A flatshare with me as a member and a balance of -12.5, displayed as -12,50 €.
        db.collection("colocations").document("plans-pot-coloc").set(mapOf("name" to "Coloc Voltaire", "memberUIDs" to listOf(uid, "x"), "balance" to -12.5))
        db.collection("events").document("plans-pot-ev").set(mapOf("title" to "Anniv", "participantUIDs" to listOf(uid),
            "cagnotte" to mapOf("title" to "Cadeau de Zoé", "targetAmount" to 50, "contributions" to listOf(mapOf("amount" to 10), mapOf("amount" to "5")))))
        rule.attendre(PlansAction.POT_COMMUN.label)
        rule.onNodeWithText(PlansAction.POT_COMMUN.label).performClick()
        rule.attendre("Coloc Voltaire")
        rule.attendre("-12,50 €")
        // The pot sits lower in the list, so the list is scrolled to it before its amounts are
        // awaited.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Cadeau de Zoé", substring = true))
        rule.attendre("10,00 € / 50,00 €")
    }
}
