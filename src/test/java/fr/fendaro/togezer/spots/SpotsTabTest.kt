package fr.fendaro.togezer.spots

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Task
import androidx.compose.ui.test.hasContentDescription
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.driver.launcherRule
import stubs.driver.screenTexts

/** The Spot tab as the signed-in user reaches it: shared places, coups de cœur, rating a place. */
@RunWith(RobolectricTestRunner::class)
class SpotsTabTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = FirebaseFirestore.getInstance()

    private fun AndroidComposeTestRule<*, *>.attendre(texte: String, partie: Boolean = false) = try {
        waitUntil(10_000) { onAllNodes(hasText(texte, substring = partie), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { throw AssertionError("« $texte » absent; à l'écran : ${screenTexts()}", e) }

    private fun AndroidComposeTestRule<*, *>.toucher(texte: String, partie: Boolean = false) {
        attendre(texte, partie)
        onAllNodes(hasText(texte, substring = partie), useUnmergedTree = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun <T> fini(t: Task<T>): T { rule.waitUntil(5_000) { t.isComplete }; return t.result }

    /** Signs in, seeds a shared place, and opens the Spot tab until the place shows. */
    private fun ouvrirSpots(email: String, lieu: String, id: String) {
        db.collection("sharedPlaces").document(id).set(
            mapOf("name" to lieu, "latitude" to 48.85, "longitude" to 2.35, "visibility" to "everyone", "ownerName" to "Chloé", "category" to "Restaurant"),
        )
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-123")
        rule.toucher(Tab.Spots.label)
        rule.attendre(lieu)
    }

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        listOf("place-a", "place-b", "place-c").forEach { db.collection("sharedPlaces").document(it).delete() }
    }

    @Test
    fun signedInSpotTabShowsASharedPlace() {
        ouvrirSpots("spots-a@example.org", "Chez Marcel", "place-a")
        rule.attendre("Chloé")
    }

    @Test
    fun postedCoupDeCoeurShowsInTheFeed() {
        ouvrirSpots("spots-b@example.org", "Le Square", "place-b")
        rule.toucher(ctx.getString(R.string.spots_cdc), partie = true)
        rule.toucher(ctx.getString(R.string.coupdecoeur_nouveau_coup_de_c))
        rule.toucher("Nouveau coup de cœur")
        rule.attendre("Publier")
        rule.onNode(hasSetTextAction() and hasText("Titre")).performTextInput("Glacier du port")
        rule.toucher("Publier")
        rule.attendre("Glacier du port")
        val docs = fini(db.collection("cdcs").whereEqualTo("title", "Glacier du port").get()).documents
        assertEquals("everyone", docs.single().getString("visibility"))
    }

    @Test
    fun ratingAPlaceStoresTheReviewAndListsIt() {
        ouvrirSpots("spots-c@example.org", "Bistrot Rive", "place-c")
        rule.toucher("Bistrot Rive")
        rule.toucher("Noter ce lieu")
        rule.onAllNodes(hasText("Enregistrer mon avis")).fetchSemanticsNodes().let { assertEquals(0, it.size) }
        rule.onNode(hasContentDescription("4 étoiles")).performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Super accueil")
        rule.toucher("Enregistrer mon avis")
        rule.attendre("Super accueil")
        val avis = fini(db.collection("places").document("place-c").collection("reviews").get()).documents
        assertEquals(4L, avis.single().getLong("rating"))
    }
}
