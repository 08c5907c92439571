/*
 * Drives the Spot tab end to end under Robolectric. Each test signs up a fresh account, seeds
 * Firestore, then touches and waits on screen texts through the attendre and toucher helpers.
 * ouvrirSpots is the common start: it writes one shared place, signs up, opens the tab and waits
 * for that place, so every later step runs on a loaded tab. After each action the tests check both
 * the screen and the stored documents, reading Firestore through fini, which waits for a Task and
 * hands back its result. Documents with fixed ids are removed after every test by fin, and the two
 * tests that look up generated ids delete those documents themselves.
 */
package fr.fendaro.togezer.spots

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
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
import androidx.compose.ui.test.isEnabled
import androidx.test.espresso.Espresso
import com.google.firebase.Timestamp
import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.data.spots.SpotsRepository
import org.robolectric.annotation.Config
import stubs.geocodage.GeocodeurStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.driver.launcherRule
import stubs.driver.screenTexts

/** The Spot tab as the signed-in user reaches it: shared places, coups de cœur, rating a place. */
@RunWith(RobolectricTestRunner::class)
class SpotsTabTest {

    /**
     * The Compose test rule every helper below runs on: attendre, toucher and fini all wait
     * through it.
     */
    @get:Rule val rule = launcherRule()

    /**
     * Both are getters, so the context and the Firestore instance are fetched anew on every use.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Waits up to 10 s for at least one node whose text matches, or contains it when partie is
     * true. useUnmergedTree lets it find text inside a node merged into a clickable parent. Any
     * failure of the wait, timeout included, is rethrown as an AssertionError whose message
     * carries screenTexts(), so a failing test shows what was displayed.
     */
    private fun AndroidComposeTestRule<*, *>.attendre(texte: String, partie: Boolean = false) = try {
        waitUntil(10_000) { onAllNodes(hasText(texte, substring = partie), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { throw AssertionError("« $texte » absent; à l'écran : ${screenTexts()}", e) }

    private fun AndroidComposeTestRule<*, *>.toucher(texte: String, partie: Boolean = false) {
        attendre(texte, partie)
        // Clicks only the first match. performScrollTo throws on a node outside a scrollable
        // container, so its failure is swallowed and the click goes ahead.
        onAllNodes(hasText(texte, substring = partie), useUnmergedTree = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * If the task is still incomplete after 5 s, waitUntil throws. A failed task makes t.result
     * throw its exception, so callers get the value or an error, never a half-done read.
     */
    private fun <T> fini(t: Task<T>): T { rule.waitUntil(5_000) { t.isComplete }; return t.result }

    /** Signs in, seeds a shared place, and opens the Spot tab until the place shows. */
    private fun ouvrirSpots(email: String, lieu: String, id: String) {
        // Not awaited: the attendre(lieu) at the end is what proves the write reached the tab. The
        // coordinates put the place in Paris, where the maps below start.
        db.collection("sharedPlaces").document(id).set(
            mapOf("name" to lieu, "latitude" to 48.85, "longitude" to 2.35, "visibility" to "everyone", "ownerName" to "Chloé", "category" to "Restaurant"),
        )
        // Not awaited either: the FirebaseAuth stub in this document signs in before returning, so
        // currentUser is already set for later steps. "secret-123" has 10 characters, above the
        // stub's 6-character minimum.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-123")
        rule.toucher(Tab.Spots.label)
        rule.attendre(lieu)
    }

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        // Deletes go by the fixed ids the tests use, and the deletes are not awaited. signOut does
        // not clear the stub's accounts, which is why each test signs up with its own email: a
        // repeated one fails with ERROR_EMAIL_ALREADY_IN_USE.
        listOf("place-a", "place-b", "place-c", "place-d", "place-e", "place-f", "place-g", "place-h").forEach { db.collection("sharedPlaces").document(it).delete() }
        listOf("cdc-note", "cdc-prive").forEach { db.collection("cdcs").document(it).delete() }
    }

    @Test
    fun signedInSpotTabShowsASharedPlace() {
        ouvrirSpots("spots-a@example.org", "Chez Marcel", "place-a")
        // The owner's name comes from the seeded ownerName field and must show with the place.
        rule.attendre("Chloé")
    }

    @Test
    fun postedCoupDeCoeurShowsInTheFeed() {
        ouvrirSpots("spots-b@example.org", "Le Square", "place-b")
        // The chip label can end in a count, such as spots_cdc + " (1)" after one post, so it is
        // matched as a substring.
        rule.toucher(ctx.getString(R.string.spots_cdc), partie = true)
        rule.toucher(ctx.getString(R.string.coupdecoeur_nouveau_coup_de_c))
        // Picks the plain composer; the advanced test picks coupdecoeur_composer_avance at this
        // step instead.
        rule.toucher("Nouveau coup de cœur")
        rule.attendre("Publier")
        // An editable node with the text "Titre" is the title field, found by its label.
        rule.onNode(hasSetTextAction() and hasText("Titre")).performTextInput("Glacier du port")
        rule.toucher("Publier")
        rule.attendre("Glacier du port")
        val docs = fini(db.collection("cdcs").whereEqualTo("title", "Glacier du port").get()).documents
        // single() also fails unless exactly one coup de cœur has this title. The composer was
        // left untouched, so the stored visibility is its default.
        assertEquals("everyone", docs.single().getString("visibility"))
    }

    @Test
    fun ratingAPlaceStoresTheReviewAndListsIt() {
        ouvrirSpots("spots-c@example.org", "Bistrot Rive", "place-c")
        rule.toucher("Bistrot Rive")
        rule.toucher("Noter ce lieu")
        // Before a star is picked, the save button must not exist yet; it is touched only after
        // the rating, text and photo are given.
        rule.onAllNodes(hasText("Enregistrer mon avis")).fetchSemanticsNodes().let { assertEquals(0, it.size) }
        rule.onNode(hasContentDescription("4 étoiles")).performClick()
        // The review text goes into the last editable field on screen.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Super accueil")
        rule.toucher("Ajouter une photo")
        // Answers the camera intent the way a camera returns a thumbnail: an 8×8 bitmap in the
        // "data" extra. It is later stored as photoBase64.
        rule.repondre(MediaStore.ACTION_IMAGE_CAPTURE, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        rule.attendre("Photo ajoutée")
        rule.toucher("Enregistrer mon avis")
        rule.attendre("Super accueil")
        // Reviews live under places/<id>/reviews, not in the sharedPlaces collection the place was
        // seeded into. A rating of 4 is read back as the Long 4L.
        val avis = fini(db.collection("places").document("place-c").collection("reviews").get()).documents
        assertEquals(4L, avis.single().getLong("rating"))
        assertNotNull(avis.single().getString("photoBase64"))
    }

    /** The advanced composer as a new user tries it: a tag, an address; the card draws its tag, the chip counts it, Map Studio shows it. */
    @Test
    @Config(shadows = [GeocodeurStandIn::class])
    fun advancedCoupDeCoeurWithATagIsDrawnCountedAndMappedAtItsAddress() {
        ouvrirSpots("spots-d@example.org", "Le Comptoir", "place-d")
        rule.toucher(ctx.getString(R.string.spots_cdc), partie = true)
        rule.toucher(ctx.getString(R.string.coupdecoeur_nouveau_coup_de_c))
        // Same path as the plain post up to here, then the advanced composer, which adds the
        // address, photo and tag fields.
        rule.toucher(ctx.getString(R.string.coupdecoeur_composer_avance))
        rule.attendre("Publier")
        rule.onNode(hasSetTextAction() and hasText("Titre")).performTextInput("Cave à fromages")
        rule.onNode(hasSetTextAction() and hasText("Adresse")).performTextInput("12 rue Oberkampf, Paris")
        rule.toucher(ctx.getString(R.string.coupdecoeur_ajouter_une_photo))
        // The gallery pick is answered with photoDuTelephone(ctx); the pulse_retirer text
        // appearing is taken as the sign that the photo is attached.
        rule.repondre(Intent.ACTION_GET_CONTENT, photoDuTelephone(ctx))
        rule.attendre(ctx.getString(R.string.pulse_retirer))
        rule.onNode(hasSetTextAction() and hasText("Tag")).performTextInput("fromage")
        // The typed tag counts only once "+" adds it; the card must then draw "fromage".
        rule.toucher("+")
        rule.toucher("Publier")
        rule.attendre("📍 12 rue Oberkampf, Paris")
        rule.attendre("fromage")
        val doc = fini(db.collection("cdcs").whereEqualTo("title", "Cave à fromages").get()).documents.single()
        // The test expects the GeocodeurStandIn shadow to place this address at 48.8650, 2.3780,
        // within 1e-6.
        assertEquals(48.8650, doc.getDouble("latitude")!!, 1e-6)
        assertEquals(2.3780, doc.getDouble("longitude")!!, 1e-6)
        // Unlike a review's photoBase64, an advanced post keeps its photo as photoURL.
        assertNotNull(doc.getString("photoURL"))
        Espresso.pressBack()
        // After Back, the chip reads exactly spots_cdc + " (1)", the count of coups de cœur.
        rule.attendre(ctx.getString(R.string.spots_cdc) + " (1)")
        rule.toucher(ctx.getString(R.string.spots_studio))
        // Map Studio's map starts on Paris, as the Spot tab's map under it does.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("48.8566, 2.3522 · zoom 11.0")).fetchSemanticsNodes().size == 2 }
        // Map Studio draws the post as "❤️ " followed by its title.
        rule.attendre("❤️ Cave à fromages")
        // The id is generated, so fin cannot know it; the test deletes the document itself.
        doc.reference.delete()
    }

    @Test
    fun ratingACoupDeCoeurAgainReplacesMyRating() {
        // Awaited with fini so the coup de cœur exists, with an empty ratings list, before the
        // feed first loads.
        fini(db.collection("cdcs").document("cdc-note").set(mapOf("title" to "Crêperie du coin", "visibility" to "everyone",
            "createdAt" to Timestamp.now(), "ratings" to emptyList<Any>())))
        ouvrirSpots("spots-e@example.org", "La Halle", "place-e")
        rule.toucher(ctx.getString(R.string.spots_cdc), partie = true)
        rule.toucher("Crêperie du coin")
        // Rating 4 and then 2 must leave [4] and then [2], never [4, 2]: a second rating replaces
        // the user's first.
        for (note in listOf(4L, 2L)) {
            // Waits for an enabled star with that description, so the click lands only when the
            // star accepts it.
            rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("$note étoiles") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasContentDescription("$note étoiles")).performClick()
            rule.waitUntil(5_000) { notes() == listOf(note) }
        }
    }

    /**
     * Each rating is a map whose "value" is read as a Number and turned to Long, e.g. [{value: 2}]
     * gives [2]. It relies on ratings being a list, which the seed at the top of the test
     * guarantees.
     */
    private fun notes() = (fini(db.collection("cdcs").document("cdc-note").get()).get("ratings") as List<*>).map { ((it as Map<*, *>)["value"] as Number).toLong() }

    @Test
    fun aGuestIsAskedForAnAccountBeforeSharingItsPositionOrPostingACoupDeCoeur() {
        // A guest has no account, so no Firestore writes are expected; AuthManager is called on
        // the UI thread.
        rule.runOnUiThread { AuthManager.continueAsGuest() }
        rule.toucher(Tab.Spots.label)
        rule.toucher(ctx.getString(R.string.location_share_screen_partager_ma_position))
        // Sharing the position as a guest must open the guest gate rather than share.
        rule.attendre(ctx.getString(R.string.guest_gate_partage_ta_position))
        rule.toucher(ctx.getString(R.string.guest_chemin_invite))
        rule.toucher(ctx.getString(R.string.spots_cdc), partie = true)
        rule.toucher(ctx.getString(R.string.coupdecoeur_nouveau_coup_de_c))
        // Posting a coup de cœur is gated the same way.
        rule.attendre(ctx.getString(R.string.guest_gate_partage_un_coup_de_c_ur))
    }

    @Test
    fun myPrivateCoupDeCoeurShowsInTheFeedForMe() {
        ouvrirSpots("spots-f@example.org", "Le Marché", "place-f")
        // Non-null because the stub signed in during ouvrirSpots.
        val moi = FirebaseAuth.getInstance().currentUser!!.uid
        // Written after the tab opened but before the chip is touched; private, with the author as
        // the only audience member.
        fini(db.collection("cdcs").document("cdc-prive").set(mapOf("title" to "Banc secret", "visibility" to "private", "authorUID" to moi,
            "audienceUIDs" to listOf(moi), "createdAt" to Timestamp.now())))
        rule.toucher(ctx.getString(R.string.spots_cdc), partie = true)
        rule.attendre("Banc secret")
        // The private post is marked with "🔒 Moi seul".
        rule.attendre("🔒 Moi seul")
    }

    /** A pro (flag PRO_VITRINE) pins its shop at the map's centre, and finds it in its pins. */
    @Test
    fun aProPinIsPinnedAtTheMapCentreAndListed() {
        // commit() stores the flag before the Spot tab opens, so the spots_pins_pro entry is
        // offered.
        ctx.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE).edit().putBoolean("proVitrine", true).commit()
        ouvrirSpots("spots-h@example.org", "Le Zinc", "place-h")
        rule.toucher(ctx.getString(R.string.spots_pins_pro))
        rule.onNode(hasSetTextAction() and hasText("Nom")).performTextInput("Boulangerie Lou")
        rule.toucher("Épingler ici")
        // The pin's row continues after "· ", so it is matched as a substring.
        rule.attendre("📍 Boulangerie Lou · ", partie = true)
        val pin = fini(db.collection("proPins").whereEqualTo("name", "Boulangerie Lou").get()).documents.single()
        // 48.8566 is the map's starting centre, the same as the "48.8566, 2.3522 · zoom 11.0"
        // label, so the pin sits where the map was left.
        assertEquals(48.8566, pin.getDouble("latitude")!!, 1e-6)
        pin.reference.delete()
    }

    /** A point of interest added from the Spot tab is saved at the map's centre, then removed. */
    @Test
    fun aPointOfInterestIsAddedAtTheMapCentreThenRemoved() {
        // Reuses place-h; fin deletes it by that id either way.
        ouvrirSpots("spots-poi@example.org", "Le Zinc", "place-h")
        rule.toucher(ctx.getString(R.string.spots_poi))
        rule.onNode(hasSetTextAction() and hasText("Nom")).performTextInput("Parc des Buttes")
        rule.toucher("Ajouter ici")
        rule.attendre("Parc des Buttes")
        // Points of interest are kept per user under users/<uid>/pois.
        val pois = db.collection("users").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("pois")
        val poi = fini(pois.get()).documents.single()
        // Unlike a pro pin's latitude field, a point of interest stores its position as one
        // GeoPoint.
        assertEquals(48.8566, (poi.get("location") as com.google.firebase.firestore.GeoPoint).latitude, 1e-6)
        rule.toucher("🗑")
        // The empty-state text confirms the list has gone on screen, and the count of 0 confirms
        // it has gone in Firestore.
        rule.attendre("Aucun point d'intérêt")
        assertEquals(0, fini(pois.get()).size())
    }

    /** A place found by the search is offered to my places; kept, it is listed with its address. */
    @Test
    @Config(shadows = [GeocodeurStandIn::class])
    fun aSearchedPlaceKeptJoinsMyPlaces() {
        ouvrirSpots("spots-g@example.org", "Le Kiosque", "place-g")
        // Awaited so that the place kept below is owned by this display name.
        fini(FirebaseAuth.getInstance().currentUser!!.updateProfile(UserProfileChangeRequest.Builder().setDisplayName("Inès Morel").build()))
        // The search field is taken to be the first editable field on screen.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Rue Oberkampf")
        rule.toucher(ctx.getString(R.string.spots_chercher))
        // Result rows read as the name, then " · " and more, so the row is matched by prefix.
        rule.toucher("rue oberkampf · ", partie = true)
        rule.toucher(ctx.getString(R.string.lieu_proposition_garder))
        // Waits until SpotsRepository's local store holds the kept place before checking the
        // screen.
        rule.waitUntil(5_000) { SpotsRepository(ctx).loadLocalPlaces().any { it.name == "rue oberkampf" } }
        rule.attendre("rue oberkampf")
        // Its row names me as its owner, by my name, not my account's id.
        rule.attendre("Inès Morel", partie = true)
        // No text on screen may contain the account's uid.
        assertFalse(rule.screenTexts().any { FirebaseAuth.getInstance().currentUser!!.uid in it })
    }
}
