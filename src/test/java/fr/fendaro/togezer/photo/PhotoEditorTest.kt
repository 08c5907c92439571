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
import org.junit.After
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

    @After fun fin() { FirebaseAuth.getInstance().signOut() }

    @Test
    fun theEditorOfAGalleryPhotoOffersTheAppsStickersAndBadges() {
        FeatureFlags.set(ApplicationProvider.getApplicationContext(), FeatureFlags.Flag.PHOTO_EDITOR, true)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("editeur-photo@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseFirestore.getInstance().collection("events").document("photo-edit").set(mapOf("title" to "Brunch",
            "date" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L)), "organizerFirebaseUID" to uid,
            "participantUIDs" to listOf(uid), "photoURLs" to listOf("file:///p1.jpg")))
        rule.attendre("Brunch")
        OuverturesDemandees.ouvrirEvenement("photo-edit")
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Options")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("Options"))[0].performClick()
        rule.onNodeWithText("Éditer").performClick()
        rule.toucher("Stickers")
        rule.attendre("💜")
        rule.toucher("Texte")
        rule.attendre("Road Trip 🚗")
    }
}
