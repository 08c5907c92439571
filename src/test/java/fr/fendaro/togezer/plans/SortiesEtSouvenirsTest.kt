/*
 * Runs Robolectric tests of the blocks an event's detail offers: split story, trip planning,
 * slideshow, live tracking, Instax print, Story Kit, live broadcast, time capsule, memory recap,
 * replay and surprise. ouvrir signs up a user and writes an event organized by another uid with
 * the user as a participant. It then opens the detail through OuverturesDemandees.ouvrirEvenement
 * instead of navigating there. bloc scrolls the detail's list to a block button and taps it. Tests
 * then check the screen, Firestore, the clipboard, a toast, MediaStore or a started intent.
 * Teardown signs out and resets flags both through FeatureFlags and by clearing the preferences
 * file. This class keeps Robolectric's default window size.
 */
package fr.fendaro.togezer.plans

import fr.fendaro.togezer.R
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.core.FeatureFlags
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.spots.galerieDuTelephone
import fr.fendaro.togezer.spots.dernierePhoto
import fr.fendaro.togezer.spots.estUnPng
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.toucher
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import java.io.File
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.driver.ToastHorsDuFil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.driver.launcherRule
import java.util.Date

/** What the event detail opens for an outing and its memories: split story, On y va, Instax, capsule, memory to share. */
@RunWith(RobolectricTestRunner::class)
class SortiesEtSouvenirsTest {

    /**
     * The launcher rule; its activityRule is also used to read started intents.
     */
    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the collection reference is looked up on each use.
     */
    private val events get() = FirebaseFirestore.getInstance().collection("events")

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        // Every test asks OuverturesDemandees to open an event, so it is called after each one.
        OuverturesDemandees.oublier()
        // Flags are reset through FeatureFlags and also by clearing the preferences file ouvrir
        // writes.
        FeatureFlags.resetAll(ctx)
        ctx.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE).edit().clear().commit()
    }

    /** Signs in, writes events/[id] and opens its detail, as a push or a link does. */
    private fun ouvrir(id: String, champs: Map<String, Any>, vararg drapeaux: String): String {
        // The flags are committed before sign-up and before the detail opens.
        ctx.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE).edit().apply { drapeaux.forEach { putBoolean(it, true) } }.commit()
        // The address is derived from the event id, so each test gets its own account.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("$id@example.org", "secret-123").result.user!!.uid
        // The organizer is another uid, with both people answering yes. champs is added last, and
        // in a map sum the right-hand entries win, so a test's fields override these.
        events.document(id).set(mapOf("organizerFirebaseUID" to "zoe", "organizerName" to "Zoé", "participantUIDs" to listOf("zoe", uid),
            "participants" to listOf(mapOf("name" to "Zoé", "firebaseUID" to "zoe", "rsvp" to "yes"), mapOf("name" to "Moi", "firebaseUID" to uid, "rsvp" to "yes"))) + champs)
        // Waits until the main screen shows its tabs before requesting the event.
        rule.attendre(Tab.Potes.label)
        OuverturesDemandees.ouvrirEvenement(id)
        // champs must hold a String under "title", or the cast throws.
        rule.attendre(champs["title"] as String)
        return uid
    }

    /** Taps the block button [texte] of the detail (in its horizontal row, further down the list). */
    private fun bloc(texte: String) {
        // Scrolls the dialog's outermost list, the scrollable in a dialog not nested in another
        // scrollable, to the block whose text contains texte.
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction())).performScrollToNode(hasText(texte, substring = true))
        rule.toucher(texte)
    }

    /**
     * Types into the last text field inside a dialog, which is the most recently opened editor.
     */
    private fun saisir(texte: String) = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextInput(texte)

    /**
     * Three days ago with status "closed": the blocks for past events need it.
     */
    private val passe = mapOf("date" to Timestamp(Date(System.currentTimeMillis() - 3 * 86_400_000L)), "status" to "closed")

    @Test
    fun theSplitStoryGathersMomentsAndTellsTheStory() {
        ouvrir("recit-soiree", mapOf("title" to "Soirée karaoké"), "splitStory")
        bloc(ctx.getString(R.string.eventdetail_recit_multi_voix))
        rule.attendre("Aucun moment capturé")
        listOf("On a chanté faux", "Puis la pluie").forEach { m ->
            rule.toucher("📝 Écrire"); saisir(m); rule.toucher("📖 Générer le récit")
            rule.attendre("« $m »")
        }
        rule.toucher("🪄 Générer le Récit")
        rule.attendre("CHAPITRE 1")
        // The second moment is told after "Puis", following the first chapter.
        rule.attendre("Puis « Puis la pluie »")
    }

    @Test
    fun onYVaPlansTheTripsFromEachStartingPoint() {
        ouvrir("onyva-pique-nique", mapOf("title" to "Pique-nique", "placeName" to "Buttes-Chaumont", "placeLatitude" to 48.8809, "placeLongitude" to 2.3828))
        bloc(ctx.getString(R.string.eventdetail_on_y_va))
        // The starting-point fields are tagged by index from 0.
        rule.onNodeWithTag("OnYVa.field.0").performTextInput("12 rue Oberkampf, Paris")
        rule.onNodeWithTag("OnYVa.field.1").performTextInput("Atlantide")
        // An address that no geocoder finds leaves fewer than two starting points: nothing is asked of the backend.
        rule.toucher("Calculer les trajets")
        // Only one address was found, under the two-address minimum.
        rule.attendre("Il faut au moins 2 adresses valides")
        rule.onNodeWithTag("OnYVa.field.1").performTextReplacement("Parc de la Tête d'Or, Lyon")
        rule.toucher("Calculer les trajets")
        // Both addresses geocoded (Nominatim stand-in), the backend answers one trip each.
        rule.attendre("0 covoiturage(s)")
        rule.attendre("🚶 Zoé")
        rule.attendre("🚗 Moi")
    }

    @Test
    fun theSlideshowShowsTheEventsPhotosOneAfterTheOther() {
        // Two photos, so the counter must go from 1 / 2 to 2 / 2.
        ouvrir("diapo-soiree", mapOf("title" to "Soirée diapo", "photoURLs" to listOf("https://photos.example/1.jpg", "https://photos.example/2.jpg")))
        bloc("🎞️ " + ctx.getString(R.string.androidengagementbatch_diaporama))
        rule.toucher(ctx.getString(R.string.androidengagementbatch_lancer_le_diaporama))
        rule.attendre("1 / 2")
        rule.attendre("2 / 2")
    }

    @Test
    fun liveTrackingShowsTheGuestsWhoShareTheirPositionAndTheirEta() {
        // Expires in an hour, so the share is still running.
        val dans1h = Timestamp(Date(System.currentTimeMillis() + 3_600_000L))
        FirebaseFirestore.getInstance().collection("locationShares").document("partage-zoe").set(mapOf("id" to "partage-zoe", "userID" to "zoe",
            "userName" to "Zoé", "latitude" to 48.8899, "longitude" to 2.3828, "expiresAt" to dans1h, "isActive" to true))
        ouvrir("live-pique-nique", mapOf("title" to "Pique-nique live", "placeName" to "Buttes-Chaumont", "placeLatitude" to 48.8809, "placeLongitude" to 2.3828))
        bloc("📡 " + ctx.getString(R.string.eventdetail_suivi_live))
        // 1 km from the place, with no speed known: 1 m/s gives 16 min.
        rule.attendre("Zoé")
        rule.attendre("1,0 km · 16 min")
    }

    @Test
    @Config(shadows = [ToastHorsDuFil::class])
    fun instaxPrintPreviewsTheChosenPhotoWithItsQrAndSavesItToPhotos() {
        // The event's photo is a file on the phone: no network here.
        val photo = File(ctx.cacheDir, "instax-p1.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        FeatureFlags.set(ctx, FeatureFlags.Flag.INSTAX_PRINT, true)
        ouvrir("instax-mariage", mapOf("title" to "Mariage de Léa", "photoURLs" to listOf(Uri.fromFile(photo).toString())))
        bloc("Instax Print")
        rule.attendre("Comment ça marche ?")
        // The gallery is read before saving, and dernierePhoto then receives it to find the new
        // print.
        val photos = galerieDuTelephone(ctx)
        rule.toucher("Sauvegarder avec QR")
        // The preview shows the event's deep link, built from its id.
        rule.attendre("togezer://event/instax-mariage")
        rule.onNode(hasContentDescription("QR Replay IA")).assertExists()
        // The print goes to the phone's photos through MediaStore.
        // The image loader and the toast come back through the main looper, which this wait lets run.
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Tirage enregistré dans Photos", ShadowToast.getTextOfLatestToast())
        val (image, valeurs) = dernierePhoto(photos)!!
        // The saved file is named after the event id.
        assertEquals("instax_instax-mariage.png", valeurs.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertTrue(estUnPng(image))
    }

    @Test
    fun theEventsStoryKitOpensOnItsTitle() {
        FeatureFlags.set(ctx, FeatureFlags.Flag.STORY_KIT, true)
        ouvrir("story-depart", mapOf("title" to "Pot de départ"))
        bloc("Story Kit")
        rule.attendre("Enregistrer dans Photos")
    }

    @Test
    fun theOrganizerGoesLiveFromTheEvent() {
        // The user is the organizer here, unlike in ouvrir, so the event is written and opened by
        // hand.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("live-evt@example.org", "secret-123").result.user!!.uid
        events.document("live-evt").set(mapOf("title" to "Concert du parc", "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid)))
        rule.attendre(Tab.Potes.label)
        OuverturesDemandees.ouvrirEvenement("live-evt")
        bloc("📡 " + ctx.getString(R.string.action_live_diffusion))
        rule.toucher(ctx.getString(R.string.livestream_lancer_le_live))
        // The screen shows an rtmps address once the live has started.
        rule.attendre("rtmps://")
        // The event carries the live for its guests while it runs.
        rule.waitUntil(5_000) { events.document("live-evt").get().let { t -> rule.waitUntil(5_000) { t.isComplete }; t.result.getString("liveHlsUrl") != null } }
    }

    @Test
    fun theTimeCapsuleOfAPastEventOpensReadAndShares() {
        // A past event with the capsule flag; the returned uid keys the capsule document.
        val uid = ouvrir("capsule-concert", passe + mapOf("title" to "Concert au parc"), "timeCapsule")
        // The event's memory, holding the recap text and the chat count.
        events.document("capsule-concert").collection("memory").document("main").set(mapOf("recap" to "Une soirée sous les étoiles.", "chatCount" to 42L))
        // What the capsule already holds (here the server's fun fact) wins; the rest comes from the event and its memory.
        FirebaseFirestore.getInstance().collection("memoryCapsules").document("capsule-concert_$uid").set(mapOf("funFact" to "Trois rappels !", "read" to false))
        bloc(ctx.getString(R.string.eventdetail_capsule_souvenir))
        rule.attendre("Une soirée sous les étoiles.")
        rule.attendre("💡 Trois rappels !")
        // 2 participants from ouvrir, 42 messages from chatCount, and 0 photos since none were
        // written.
        rule.attendre("👥 2   💬 42   📸 0")
        rule.toucher("Partager le souvenir")
        var partage: Intent? = null
        // Polls the activity for the intent that sharing starts.
        rule.waitUntil(10_000) { rule.activityRule.scenario.onActivity { partage = shadowOf(it).nextStartedActivity }; partage != null }
        assertEquals(Intent.ACTION_CHOOSER, partage!!.action)
        // Sharing marks the capsule as read.
        rule.waitUntil(10_000) { FirebaseFirestore.getInstance().collection("memoryCapsules").document("capsule-concert_$uid").get().result?.getBoolean("read") == true }
    }

    @Test
    fun theMemoryRecapIsCopiedToShare() {
        ouvrir("souvenir-rando", passe + mapOf("title" to "Rando au Salève"))
        bloc(ctx.getString(fr.fendaro.togezer.R.string.eventdetail_souvenirs))
        rule.toucher("Générer le récap IA")
        rule.toucher("Copier pour partager")
        val presse = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied recap starts with the clapper emoji and the event's title.
        rule.waitUntil(10_000) { presse.primaryClip?.getItemAt(0)?.text?.startsWith("🎬 Rando au Salève") == true }
        assertTrue(presse.primaryClip!!.getItemAt(0).text.contains("Ce qu'on retient"))
    }

    @Test
    fun aPastEventOpensItsAIReplay() {
        ouvrir("replay-plage", passe + mapOf("title" to "Plage à Biarritz"))
        bloc("📸 Replay")
        rule.attendre("Créer un Replay IA")
    }

    @Test
    fun aSurpriseEventRevealsItselfWithItsHero() {
        // A surprise event whose hero name the reveal shows.
        ouvrir("surprise-lea", mapOf("title" to "Anniversaire", "isSurprise" to true, "heroName" to "Léa"))
        bloc("🎁 Surprise")
        rule.attendre("Une surprise t'attend")
        rule.attendre("Surprise pour Léa")
    }
}
