/*
 * Robolectric tests of the sheets the Spot tab opens: the presence audience, the friends map, a
 * happening's live, its Story Kit and its Instax preview. They also cover the event search and the
 * fallback when an edited photo fails to upload. Tests sign in through connecter, and
 * ouvrirMonHappening then seeds hp-moi, organised by me one hour ahead, and opens its detail.
 * Feature flags are set per test and reset in the after-hook, which also deletes every fixed-id
 * document the tests write.
 */
package fr.fendaro.togezer.spots

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.core.FeatureFlags
import fr.fendaro.togezer.features.photo.uploadEditedPhoto
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import android.provider.MediaStore
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollToNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.driver.launcherRule
import java.util.Date

/** What the Spot tab opens besides places: who sees my position, the friends map, and a happening's live, story and Instax (phone-sized screen: the live's stop button sits low). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SpotsSheetsTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = FirebaseFirestore.getInstance()
    private val moi get() = FirebaseAuth.getInstance().currentUser!!.uid

    private fun <T> fini(t: Task<T>): T { rule.waitUntil(5_000) { t.isComplete }; return t.result }

    /** Seeds a happening I organise and opens its detail from the Spot tab. */
    private fun ouvrirMonHappening(email: String, titre: String) {
        // Sign-in comes first because the seeded happening names my uid as organizer.
        rule.connecter(email)
        fini(db.collection("happenings").document("hp-moi").set(mapOf("title" to titre, "organizerUID" to moi, "status" to "open",
            "date" to Timestamp(Date(System.currentTimeMillis() + 3_600_000L)), "placeName" to "Place Bellecour")))
        rule.toucher(Tab.Spots.label)
        rule.toucher(ctx.getString(R.string.happening_happenings))
        rule.toucher(titre)
    }

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        // Resetting the flags the Story Kit and Instax tests turn on keeps them off for the tests
        // that follow.
        FeatureFlags.reset(ctx, FeatureFlags.Flag.STORY_KIT)
        FeatureFlags.reset(ctx, FeatureFlags.Flag.INSTAX_PRINT)
        db.collection("happenings").document("hp-moi").delete()
        db.collection("presences").document("nina-uid").delete()
        db.collection("groups").document("bande-loups").delete()
        db.collection("events").document("ev-photo").delete()
    }

    @Test
    fun chosenBandIsSavedAsMyPresenceAudience() {
        rule.connecter("audience@example.org")
        // Written without merge, so the user document holds just this display name.
        fini(db.collection("users").document(moi).set(mapOf("displayName" to "Léo")))
        fini(db.collection("groups").document("bande-loups").set(mapOf("name" to "Les Loups", "memberUIDs" to listOf(moi, "x"))))
        rule.toucher(Tab.Spots.label)
        rule.toucher(ctx.getString(R.string.spots_qui_me_voit))
        rule.toucher("Les Loups")
        // Matched by substring, on the first node that contains it.
        rule.toucher("Enregistrer")
        rule.waitUntil(5_000) { fini(db.collection("users").document(moi).get()).get("presence") != null }
        // Saved under presence.audienceGroupIDs as the band's document id, not its name.
        assertEquals(listOf("bande-loups"), (fini(db.collection("users").document(moi).get()).get("presence") as Map<*, *>)["audienceGroupIDs"])
    }

    @Test
    fun friendsMapShowsARecentPosition() {
        rule.connecter("carte-potes@example.org")
        // Stamped with the current time, so the position counts as recent.
        fini(db.collection("presences").document("nina-uid").set(mapOf("displayName" to "Nina", "latitude" to 45.75, "longitude" to 4.85, "updatedAt" to Timestamp.now())))
        rule.toucher(Tab.Spots.label)
        rule.toucher(ctx.getString(R.string.spots_carte_potes))
        rule.attendre("Nina")
        // Only part of the count line is matched, so the number in front of it doesn't matter
        // here.
        rule.attendre("potes visibles")
    }

    @Test
    fun organiserStartsAndStopsTheLive() {
        ouvrirMonHappening("live@example.org", "Open mic")
        rule.toucher(ctx.getString(R.string.action_live_diffusion))
        rule.toucher(ctx.getString(R.string.livestream_lancer_le_live))
        rule.attendre("rtmps://")
        // The happening carries the live for its participants while it runs.
        rule.waitUntil(5_000) { fini(db.collection("happenings").document("hp-moi").get()).getString("liveHlsUrl") != null }
        rule.toucher("Terminer le live")
        rule.attendre(ctx.getString(R.string.livestream_pret_a_lancer_le))
        // Ending the live removes liveHlsUrl from the happening, which the read then gives as
        // null.
        rule.waitUntil(5_000) { fini(db.collection("happenings").document("hp-moi").get()).getString("liveHlsUrl") == null }
    }

    @Test
    fun storyKitOpensFromTheHappeningWhenEnabled() {
        // The flag is set before the detail opens, where the share-to-story action is expected.
        FeatureFlags.set(ctx, FeatureFlags.Flag.STORY_KIT, true)
        ouvrirMonHappening("story@example.org", "Brocante")
        rule.toucher(ctx.getString(R.string.happening_partager_en_story))
        rule.attendre("Story Kit")
        rule.attendre("Brocante")
        // "Enregistrer dans Photos" puts the story image in the phone's photos (MediaStore).
        val photos = galerieDuTelephone(ctx)
        // The photos object was installed just before this tap, so the save lands where
        // dernierePhoto reads it.
        rule.toucher("Enregistrer dans Photos")
        rule.attendre("Enregistré dans Photos")
        val (image, valeurs) = dernierePhoto(photos)!!
        // The story image is saved as a PNG, checked both by its signature and by its MIME type.
        assertTrue(estUnPng(image))
        assertEquals("image/png", valeurs.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test
    fun instaxPreviewShowsTheReplayLink() {
        FeatureFlags.set(ctx, FeatureFlags.Flag.INSTAX_PRINT, true)
        ouvrirMonHappening("instax@example.org", "Kermesse")
        rule.toucher(ctx.getString(R.string.happening_apercu_impression_instax))
        // The replay link carries the happening's id, hp-moi, under the app's togezer scheme.
        rule.attendre("togezer://happening/hp-moi")
    }

    @Test
    fun eventSearchGoesThroughTheRelaysWithTheSession() {
        rule.connecter("evenements@example.org")
        rule.toucher(Tab.Spots.label)
        // The final scroll to the second source's night fails if that item isn't in the dialog's
        // list, which makes it the check.
        rule.toucher(ctx.getString(R.string.spots_evenements))
        // The "Concert" chip (the query field's placeholder also starts with "Concert").
        rule.onAllNodesWithText("Concert", useUnmergedTree = true).onFirst().performClick()
        // The relay (backend stand-in) answers events of the searched kind in the city shown (lyon).
        rule.attendre("Grande soirée Concert à Lyon")
        // Shotgun's nights of the same search, under Eventbrite's.
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText("Nuit Concert · Lyon"))
    }

    /** Editing a photo: when the edited copy can't be uploaded, the original stays in the event. */
    @Test
    fun aFailedUploadOfAnEditedPhotoKeepsTheOriginal() {
        // The event starts with one photo URL, originale.
        fini(db.collection("events").document("ev-photo").set(mapOf("photoURLs" to listOf("originale"))))
        // A file where the event's photo folder goes: nothing can be stored under it.
        File(ctx.cacheDir, "stub-storage/events/ev-photo").apply { mkdirs() }.resolve("photos").writeText("")
        // With a file named photos where a folder is needed, the upload cannot be stored; it runs
        // on IO and is polled until its job completes.
        val envoi = CoroutineScope(Dispatchers.IO).launch {
            uploadEditedPhoto(FirebaseStorage.getInstance(), "ev-photo", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
                listOf("originale"), {}, mutableStateOf(false), db, "originale")
        }
        rule.waitUntil(10_000) { envoi.isCompleted }
        // After the failed upload the event's photo list still holds only the original.
        assertEquals(listOf("originale"), fini(db.collection("events").document("ev-photo").get()).get("photoURLs"))
    }
}
