/*
 * Robolectric end-to-end tests of the happenings reached from the Spot tab. Most tests go through
 * ouvrir. It signs up an account, optionally seeds an open happening under a fixed id dated one
 * day ahead, and navigates from the Spot tab to the happenings and into that happening's detail.
 * Each test then drives the UI and checks what landed in Firestore through fini, which blocks on a
 * task. The after-hook signs out and deletes the fixed-id happenings; a test that creates one
 * under a generated id deletes it itself.
 */
package fr.fendaro.togezer.spots

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.features.happening.HappeningCategory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.geocodage.GeocodeurStandIn
import stubs.driver.launcherRule
import java.util.Date
import java.util.GregorianCalendar

/** Happenings from the Spot tab: create one, answer one, talk in its chat, cancel mine, my preferences. */
@RunWith(RobolectricTestRunner::class)
class HappeningTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = FirebaseFirestore.getInstance()
    private val moi get() = FirebaseAuth.getInstance().currentUser!!.uid

    /**
     * Polls until the task completes, for at most 5 seconds, then returns its result; reading
     * result throws when the task failed, which fails the test.
     */
    private fun <T> fini(t: Task<T>): T { rule.waitUntil(5_000) { t.isComplete }; return t.result }

    /** Signs in, seeds an open happening (organised by [organisateur], me when null) and opens the happenings. */
    private fun ouvrir(email: String, titre: String? = null, id: String = "", organisateur: String? = null) {
        // The sign-up task isn't awaited; the next line polls for the signed-in user instead.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        // The seeding is awaited so the list already holds the happening when the screen opens.
        // The organizer defaults to the signed-in uid, which is why sign-in comes first. The date
        // is now plus 86 400 000 ms, one day, so the happening lies ahead.
        if (titre != null) fini(db.collection("happenings").document(id).set(mapOf(
            "title" to titre, "category" to "music", "organizerUID" to (organisateur ?: moi), "organizerName" to "Inès",
            "placeName" to "Quai 9", "latitude" to 45.76, "longitude" to 4.83, "status" to "open",
            "date" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L)), "chatEnabled" to true,
        )))
        rule.toucher(Tab.Spots.label)
        rule.toucher(ctx.getString(R.string.happening_happenings))
        // Without a title nothing was seeded, so the test stays on the happenings list.
        if (titre != null) rule.toucher(titre)
    }

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        // Covers every fixed id the tests seed; ids a given test didn't use are simply absent.
        listOf("hp-rsvp", "hp-chat", "hp-annule", "hp-photo", "hp-live").forEach { db.collection("happenings").document(it).delete() }
    }

    /**
     * Runs with GeocodeurStandIn as a shadow, so the place name typed below is looked up through
     * it.
     */
    @Test
    @Config(shadows = [GeocodeurStandIn::class])
    fun createdHappeningIsPublishedUnderMyNameAndListed() {
        ouvrir("happening-cree@example.org")
        rule.onNode(hasContentDescription("Creer un Happening"), useUnmergedTree = true).performClick()
        rule.attendre(ctx.getString(R.string.happening_titre))
        // The text field is found by its label text together with the set-text action, which
        // leaves out plain labels that carry the same text.
        rule.onNode(hasSetTextAction() and hasText(ctx.getString(R.string.happening_titre))).performTextInput("Jam au parc")
        rule.toucher(ctx.getString(R.string.happening_suivant))
        rule.onNode(hasSetTextAction() and hasText(ctx.getString(R.string.happening_nom_du_lieu))).performTextInput("Parc de la Tête d'Or")
        // The day, then the hour, through the system's pickers.
        rule.onNode(hasClickAction() and hasText(" · ", substring = true)).performClick()
        // DatePickerDialog counts months from 0, so 5 is June; calling onClick with the positive
        // button confirms the date as tapping OK would.
        rule.runOnUiThread { (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2027, 5, 21) }.let { it.onClick(it, DialogInterface.BUTTON_POSITIVE) } }
        // The time dialog is read as the latest dialog, so it is only taken after the date one was
        // confirmed; 20, 30 is 20:30.
        rule.runOnUiThread { (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(20, 30) }.let { it.onClick(it, DialogInterface.BUTTON_POSITIVE) } }
        rule.toucher(ctx.getString(R.string.happening_publier))
        rule.attendre("Jam au parc")
        // single() fails when the title matches no document or more than one, so a happening with
        // the same title left in the database breaks the test.
        val d = fini(db.collection("happenings").whereEqualTo("title", "Jam au parc").get()).documents.single()
        assertEquals(moi, d.getString("organizerUID"))
        assertEquals("Parc de la Tête d'Or", d.getString("placeName"))
        assertEquals("open", d.getString("status"))
        // GregorianCalendar counts months from 0 as the picker does, so both describe the same day
        // and the 20:30 picked above, in the default time zone.
        assertEquals(GregorianCalendar(2027, 5, 21, 20, 30).time, d.getTimestamp("date")!!.toDate())
        assertEquals(45.7772, d.getDouble("latitude")!!, 1e-6)
        // Stored under a generated id the after-hook doesn't know, so it is deleted here.
        d.reference.delete()
    }

    @Test
    fun goingToAHappeningWritesMyAnswer() {
        ouvrir("happening-rsvp@example.org", "Concert surprise", "hp-rsvp", organisateur = "autre-uid")
        rule.toucher(ctx.getString(R.string.happeningmapandprefs_j_y_vais))
        // The answer is written under rsvps keyed by my uid; it is polled because the write
        // happens after the tap.
        rule.waitUntil(5_000) { fini(db.collection("happenings").document("hp-rsvp").collection("rsvps").document(moi).get()).exists() }
        assertEquals("yes", fini(db.collection("happenings").document("hp-rsvp").collection("rsvps").document(moi).get()).getString("response"))
        // The open detail counts me at once (the list behind it still says 0 until it is read again).
        rule.attendre(ctx.getString(R.string.happening_participants, 1))
        // Closed, the list counts me among the participants.
        rule.onNode(hasContentDescription(ctx.getString(R.string.happeningmapandprefs_fermer)) and hasAnySibling(hasText("Concert surprise", substring = true))).performClick()
        // The same count text is awaited again, now on the list; the close button above was picked
        // by the title beside it, since other close buttons may be on screen.
        rule.attendre(ctx.getString(R.string.happening_participants, 1))
    }

    @Test
    fun chatMessageIsSentAndShown() {
        ouvrir("happening-chat@example.org", "Pique-nique", "hp-chat", organisateur = "autre-uid")
        // The empty-chat hint shows that the chat is enabled and loaded before anything is typed.
        rule.attendre(ctx.getString(R.string.happening_aucun_message_sois_le))
        rule.onNode(hasSetTextAction() and hasText(ctx.getString(R.string.happening_message))).apply { runCatching { performScrollTo() } }.performTextInput("J'apporte les chips")
        rule.onNode(hasContentDescription(ctx.getString(R.string.send))).performClick()
        rule.attendre("J'apporte les chips")
        // Exactly one message must be stored, written under my uid and not anonymous.
        val m = fini(db.collection("happenings").document("hp-chat").collection("chat").get()).documents.single()
        assertEquals(moi, m.getString("uid"))
        assertEquals(false, m.getBoolean("isAnonymous"))
    }

    @Test
    fun organiserCancelsTheHappening() {
        // Seeded without an organizer, so ouvrir makes me the organizer and the detail offers the
        // cancel action.
        ouvrir("happening-annule@example.org", "Yoga du dimanche", "hp-annule")
        rule.toucher(ctx.getString(R.string.happening_annuler_le_happening))
        // Cancelling keeps the document and only switches its status to cancelled.
        rule.waitUntil(5_000) { fini(db.collection("happenings").document("hp-annule").get()).getString("status") == "cancelled" }
    }

    @Test
    fun preferencesAreSavedOnMyAccount() {
        ouvrir("happening-prefs@example.org")
        // Merged, so the display name is added without replacing the fields already in the user
        // document.
        fini(db.collection("users").document(moi).set(mapOf("displayName" to "Zoé"), com.google.firebase.firestore.SetOptions.merge()))
        rule.onNode(hasContentDescription("Preferences"), useUnmergedTree = true).performClick()
        // The chip's text is the category's emoji and French label joined by a space.
        rule.toucher("${HappeningCategory.DANCE.emoji} ${HappeningCategory.DANCE.labelFR}")
        rule.toucher(ctx.getString(R.string.potes_enregistrer))
        rule.waitUntil(5_000) { fini(db.collection("users").document(moi).get()).get("happeningsCategories") != null }
        // Only the one chosen category is stored, by its stored name.
        assertEquals(listOf("dance"), fini(db.collection("users").document(moi).get()).get("happeningsCategories"))
    }

    /** A participant adds a photo to the happening's gallery, and reports it through a sheet that says what to write and closes. */
    @Test
    fun aParticipantAddsAPhotoAndCanReportTheHappening() {
        // Another organizer again, so the photo and the report come from a participant.
        ouvrir("happening-photo@example.org", "Marché de nuit", "hp-photo", organisateur = "autre-uid")
        rule.toucher(ctx.getString(R.string.coupdecoeur_ajouter_une_photo))
        // The app asks for ACTION_GET_CONTENT, and the JPEG from photoDuTelephone is handed back
        // to it.
        rule.repondre(Intent.ACTION_GET_CONTENT, photoDuTelephone(ctx))
        // Waits until photoURLs holds exactly one entry; the safe cast gives null while the field
        // is missing.
        rule.waitUntil(10_000) { (fini(db.collection("happenings").document("hp-photo").get()).get("photoURLs") as? List<*>)?.size == 1 }
        rule.attendre(ctx.getString(R.string.happening_galerie_photos))
        rule.toucher(ctx.getString(R.string.happening_signaler))
        rule.attendre(ctx.getString(R.string.report_decrivez_le_probleme))
        // Of the close buttons on screen, the one picked sits inside the report sheet, found by an
        // ancestor that contains the sheet's title.
        rule.onNode(hasContentDescription(ctx.getString(R.string.close)) and hasAnyAncestor(hasAnyDescendant(hasText(ctx.getString(R.string.report_signaler_un_contenu))))).performClick()
        // The sheet counts as closed once its prompt has left the screen.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(ctx.getString(R.string.report_decrivez_le_probleme))).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aParticipantWatchesTheOrganizersLive() {
        // Seeded before ouvrir, which then gets no title, so this happening is opened below by
        // tapping its title; it carries a live HLS URL on the loopback address.
        fini(db.collection("happenings").document("hp-live").set(mapOf("title" to "Concert en direct", "organizerUID" to "autre-uid", "status" to "open",
            "date" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L)), "liveHlsUrl" to "http://127.0.0.1/live/x.m3u8")))
        ouvrir("happening-live@example.org")
        rule.toucher("Concert en direct")
        rule.toucher("🔴 Regarder le live")
        // Passes as soon as any text containing LIVE appears.
        rule.attendre("LIVE")
    }
}
