/*
 * Opens the photo editor on an event's gallery photo and checks that it offers the stickers and
 * text presets, and that its enhancement step brightens the photo it saves. editer turns on the
 * editor flag, signs up, seeds an event with a single photo, opens the event and taps "Éditer"
 * from its options menu. The backend stub is started once per class, and its address is placed in
 * a system property before any test launches the app.
 */
package fr.fendaro.togezer.photo

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.core.FeatureFlags
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.toucher
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import fr.fendaro.togezer.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import stubs.backend.BackendStub
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.driver.launcherRule
import java.util.Date

/** The photo editor of an event's gallery offers the app's one set of stickers and badges. */
@RunWith(RobolectricTestRunner::class)
class PhotoEditorTest {

    @get:Rule val rule = launcherRule()

    companion object {
        // Runs once, before the per-test rule starts the app, so the app finds togezer.backend
        // already set.
        @JvmStatic @BeforeClass fun backend() { System.setProperty("togezer.backend", BackendStub.start()) }
    }

    @After fun fin() { FirebaseAuth.getInstance().signOut() }

    /** Opens the editor on the event [id]'s one photo, [photo]. */
    private fun editer(email: String, id: String, photo: String) {
        // The flag is set before sign-up, so the event's options offer "Éditer".
        FeatureFlags.set(ApplicationProvider.getApplicationContext(), FeatureFlags.Flag.PHOTO_EDITOR, true)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-123")
        // The sign-up task is not awaited, so the wait polls for the current user before its uid
        // is read.
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseFirestore.getInstance().collection("events").document(id).set(mapOf("title" to "Brunch",
            "date" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L)), "organizerFirebaseUID" to uid,
            "participantUIDs" to listOf(uid), "photoURLs" to listOf(photo)))
        // Waits for the event to appear in the app before asking for it to be opened.
        rule.attendre("Brunch")
        OuverturesDemandees.ouvrirEvenement(id)
        // Waits for the gallery's options button, then uses the first one, since the event holds a
        // single photo.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Options")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("Options"))[0].performClick()
        rule.onNodeWithText("Éditer").performClick()
    }

    @Test
    fun theEditorOfAGalleryPhotoOffersTheAppsStickersAndBadges() {
        editer("editeur-photo@example.org", "photo-edit", "file:///p1.jpg")
        rule.toucher("Stickers")
        rule.attendre("💜")
        rule.toucher("Texte")
        rule.attendre("Road Trip 🚗")
    }

    @Test
    fun theAiEnhancementBrightensThePhotoTheEditorSaves() {
        val gris = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "gris.png").apply {
            // Every pixel of the 16×16 image is set to 0x646464, the grey 100 of the comment
            // below, in each of red, green and blue.
            ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 16) for (y in 0 until 16) setRGB(x, y, 0x646464) }, "png", this)
        }
        val avant = Uri.fromFile(gris).toString()
        editer("retouche-ia@example.org", "photo-ia", avant)
        // Matches the finish button only once it is enabled; the test waits for it before
        // enhancing.
        val terminer = hasText(ApplicationProvider.getApplicationContext<android.content.Context>().getString(R.string.finish)) and isEnabled()
        rule.waitUntil(10_000) { rule.onAllNodes(terminer).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("✨ Améliorer").performClick()
        // The enhance button becoming enabled again marks the end of the enhancement.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("✨ Améliorer") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(terminer).performClick()
        // The saved photo is the enhanced one: grey 100 comes back brighter.
        var apres: String? = null
        rule.waitUntil(10_000) {
            // The saved photo is the first URL in photoURLs that differs from the original file's
            // URI; the poll goes on until one appears.
            apres = (FirebaseFirestore.getInstance().collection("events").document("photo-ia").get().result.get("photoURLs") as? List<*>)?.firstOrNull { it != avant } as String?
            apres != null
        }
        // Reads the centre pixel and keeps its red channel by shifting right 16 bits and masking
        // with 0xFF. Above 105 means more than 5 brighter than the original 100.
        val rouge = ImageIO.read(File(Uri.parse(apres).path!!)).getRGB(8, 8) shr 16 and 0xFF
        assertTrue("rouge $rouge", rouge > 105)
    }
}
