/*
 * Robolectric tests of pulses from the Spot tab, on a phone-sized screen. One seeds a public pulse
 * by another author and checks that tapping like adds my uid to its likes. The other posts a pulse
 * from a camera picture with a recorded voice note, then checks the stored document. Both sign up
 * through ouvrirLeFil, which waits for the signed-in user and opens the pulse feed. The after-hook
 * deletes only the seeded pulse, so the posting test deletes its own document.
 */
package fr.fendaro.togezer.spots

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.driver.ToastHorsDuFil
import stubs.driver.launcherRule
import stubs.micro.MicroStandIn

/** Pulses from the Spot tab: the feed with a like, and posting one from the camera (a phone-sized screen, so the recorder's buttons fit). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PulseTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = FirebaseFirestore.getInstance()
    private val moi get() = FirebaseAuth.getInstance().currentUser!!.uid

    private fun <T> fini(t: Task<T>): T { rule.waitUntil(5_000) { t.isComplete }; return t.result }

    private fun ouvrirLeFil(email: String) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-123")
        // The sign-up task isn't awaited; polling currentUser stands in for it.
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        rule.toucher(Tab.Spots.label)
        rule.toucher(ctx.getString(R.string.glossaire_pulse_nom))
    }

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        db.collection("pulses").document("pulse-public").delete()
    }

    @Test
    fun publicPulseShowsInTheFeedAndMyLikeIsSaved() {
        // Seeded as public, with only the author in its audience and no likes yet.
        fini(db.collection("pulses").document("pulse-public").set(mapOf(
            "authorUID" to "autre", "authorName" to "Malo", "transcription" to "Coucher de soleil", "hashtags" to listOf("plage"),
            "visibility" to "everyone", "audienceUIDs" to listOf("autre"), "likes" to emptyList<String>(), "createdAt" to Timestamp.now(),
        )))
        ouvrirLeFil("pulse-fil@example.org")
        rule.attendre("Coucher de soleil")
        // The first like button on screen is tapped; the seeded pulse is the only one this test
        // writes.
        rule.onAllNodes(hasContentDescription("J'aime"), useUnmergedTree = true).onFirst().performClick()
        // The cast to List throws if likes were missing, which the seeding rules out.
        rule.waitUntil(5_000) { (fini(db.collection("pulses").document("pulse-public").get()).get("likes") as List<*>).contains(moi) }
    }

    /**
     * Toasts and the microphone run through the ToastHorsDuFil and MicroStandIn shadows for this
     * test.
     */
    @Test
    @Config(shadows = [ToastHorsDuFil::class, MicroStandIn::class])
    fun photoTakenWithAVoiceNoteIsPostedAsAPulse() {
        ouvrirLeFil("pulse-photo@example.org")
        rule.toucher(ctx.getString(R.string.pulse_nouveau_pulse))
        // The camera (TakePicturePreview) answers through Robolectric's activity shadow with an 8×8 picture.
        rule.repondre(MediaStore.ACTION_IMAGE_CAPTURE, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        // Recording is started and stopped by the buttons' content descriptions, looked up in the
        // unmerged tree.
        rule.onNode(hasContentDescription("Enregistrer"), useUnmergedTree = true).performClick()
        rule.onNode(hasContentDescription("Arreter"), useUnmergedTree = true).performClick()
        rule.toucher("Continuer")
        rule.onNode(hasSetTextAction() and hasText(ctx.getString(R.string.pulse_quoi_de_neuf))).performTextInput("Baignade #plage")
        rule.toucher(ctx.getString(R.string.pulse_envoyer_le_pulse))
        // Polled because the post is written after the tap; queried by my uid because the id is
        // generated.
        rule.waitUntil(10_000) { fini(db.collection("pulses").whereEqualTo("authorUID", moi).get()).documents.isNotEmpty() }
        val p = fini(db.collection("pulses").whereEqualTo("authorUID", moi).get()).documents.single()
        assertEquals("Baignade #plage", p.getString("transcription"))
        // The keyword plage is taken from the typed text, without its #.
        assertEquals(listOf("plage"), p.get("hashtags"))
        assertEquals("everyone", p.getString("visibility"))
        assertNotNull(p.getString("photoURLString"))
        // The voice note is uploaded with the pulse.
        assertNotNull(p.getString("audioURLString"))
        // Deleted here, because the after-hook only knows pulse-public.
        p.reference.delete()
    }
}
