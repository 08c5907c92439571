/*
 * Drives the trip detail through the launched app against Firestore, and unit-tests the rule for
 * expense balances. The helpers wrap the flaky parts of Compose testing. attendre waits for text,
 * toucherCarte scrolls the Plans list until a card can be tapped, defiler scrolls only the
 * detail's outer list, and remplir fills and saves a quick-action form. Each scenario seeds a trip
 * document, opens its card, acts through the UI, then polls the document until the write lands.
 * TripDetailRulesTest checks soldesDepenses on its own, with no UI.
 */
package fr.fendaro.togezer.plans

import android.content.Context
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.detail.TripExpenseUI
import fr.fendaro.togezer.features.detail.soldesDepenses
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import stubs.driver.launcherRule
import stubs.geocodage.GeocodeurStandIn

/** The trip ("virée") detail, opened from its card in Plans, and its expense form. */
@RunWith(RobolectricTestRunner::class)
class TripDetailTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Matches on a substring in the unmerged tree, so text inside merged rows is still found. It
     * waits up to 10 s.
     */
    private fun AndroidComposeTestRule<*, *>.attendre(texte: String) =
        waitUntil(10_000) { onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the trip detail (the list of the dialog it opens in, not its rows of quick actions) to [texte]. */
    private fun defiler(texte: String) {
        // Matches the scrollable inside the dialog that has no scrollable ancestor. The
        // quick-action row is nested inside the list, so it is excluded and only the outer list is
        // left.
        val liste = hasScrollToNodeAction() and hasAnyAncestor(isDialog()) and !hasAnyAncestor(hasScrollToNodeAction())
        // The helper waits until exactly one node matches, because onNode fails when there are
        // none or several.
        rule.waitUntil(10_000) { rule.onAllNodes(liste).fetchSemanticsNodes().size == 1 }
        // Scrolling to the node composes it, so later clicks and waits can find it.
        rule.onNode(liste).performScrollToNode(hasText(texte, substring = true))
    }

    /** Taps the card of [texte] in the Plans list, scrolled to it first (cards below the list's view are not composed). */
    private fun toucherCarte(texte: String) {
        // The scroll throws until the Plans list and the card exist. runCatching turns each
        // failure into a false poll, so the attempt is retried for up to 10 s. Lists inside a
        // dialog are excluded.
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToNodeAction() and !hasAnyAncestor(isDialog())).performScrollToNode(hasText(texte, substring = true)) }.isSuccess }
        // The card is found by a substring of its title.
        rule.onNodeWithText(texte, substring = true).performClick()
    }

    /** Opens the trip's form of the quick action [action], fills [valeurs] (label to text) and saves it. */
    private fun remplir(action: String, valeurs: Map<String, String>) {
        rule.onNodeWithText(action).performClick()
        // The form counts as open once any text field exists.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The form is the one scrollable that contains a text field. filterToOne fails if another
        // scrollable also does.
        val form = rule.onAllNodes(hasScrollToNodeAction()).filterToOne(hasAnyDescendant(hasSetTextAction()))
        valeurs.forEach { (champ, v) ->
            form.performScrollToNode(hasText(champ))
            rule.onNode(hasSetTextAction() and hasText(champ)).performTextInput(v)
        }
        // Save sits at the bottom of the form, so it is scrolled into view first.
        form.performScrollToNode(hasText(ctx.getString(R.string.save)))
        rule.onNodeWithText(ctx.getString(R.string.save)).performClick()
    }

    @Suppress("UNCHECKED_CAST")
    private fun entrees(doc: com.google.firebase.firestore.DocumentReference, champ: String) =
        (doc.get().result?.get(champ) as? List<Map<String, Any?>>).orEmpty()

    @After
    fun fin() = FirebaseAuth.getInstance().signOut()

    @Test
    fun tappingATripCardShowsTheTripAndAnExpenseIsAdded() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("trip-detail@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val doc = FirebaseFirestore.getInstance().collection("trips").document("trip-biarritz")
        // Seeds a trip with three members and one 60.0 expense paid by Léa. Sam has no firebaseUID
        // and is still pending.
        doc.set(mapOf("title" to "Virée à Biarritz", "destination" to "Biarritz", "memberUIDs" to listOf(uid, "trip-lea"),
            "organizerUID" to uid, "organizerName" to "Moi",
            "members" to listOf(mapOf("displayName" to "Moi", "firebaseUID" to uid, "status" to "accepted"), mapOf("displayName" to "Léa", "firebaseUID" to "trip-lea"),
                mapOf("displayName" to "Sam", "status" to "pending")),
            "expenses" to listOf(mapOf("label" to "Essence", "amount" to 60.0, "paidByName" to "Léa"))))
        rule.attendre("Nouveau")
        rule.onNodeWithText("Nouveau").performClick()
        toucherCarte("Virée à Biarritz")
        // The organizer label shows that the detail is open.
        rule.attendre(ctx.getString(R.string.tripdetail_organisateur))

        // Each amount is typed with a decimal comma, which must be stored as the number 40.5.
        remplir("💸", mapOf(ctx.getString(R.string.tripdetail_libelle) to "Courses", ctx.getString(R.string.tripdetail_montant) to "40,5", ctx.getString(R.string.happening_categorie) to "food", ctx.getString(R.string.tripdetail_paye_par) to "Moi"))
        rule.waitUntil(10_000) { entrees(doc, "expenses").any { it["label"] == "Courses" && it["amount"] == 40.5 && it["paidByName"] == "Moi" } }
        // The main looper is idled so that the posted toast is shown before its text is read.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "Dépense ajoutée" }
        // A stay's and a transport's price take a decimal comma too.
        remplir("🏠", mapOf(ctx.getString(R.string.tripdetail_nom) to "Gîte", ctx.getString(R.string.tripdetail_prix_nuit) to "45,5"))
        rule.waitUntil(10_000) { entrees(doc, "accommodations").any { it["pricePerNight"] == 45.5 } }
        remplir("🚗", mapOf(ctx.getString(R.string.tripdetail_type_transport) to "train", ctx.getString(R.string.tripdetail_prix) to "12,3"))
        rule.waitUntil(10_000) { entrees(doc, "transports").any { it["price"] == 12.3 } }
        // The form closes and the live detail shows the expenses and their new total.
        defiler("Essence (Léa)")
        // The total is the seeded 60 plus 40.5, which is 100.50 in French format.
        defiler("100,50 €")
        rule.onNodeWithContentDescription("Fermer").performClick()
        // The detail counts as closed once its organizer label is gone.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(ctx.getString(R.string.tripdetail_organisateur))).fetchSemanticsNodes().isEmpty() }
        // Its card counts the three members the detail lists, Sam (no account yet) too.
        rule.attendre("Biarritz · 👥 3")
    }

    @Test
    @Config(shadows = [GeocodeurStandIn::class])
    fun aNewTripFromPlansOpensItsDetail() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("trip-new@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        rule.attendre("Nouveau")
        rule.onNodeWithText("Nouveau").performClick()
        rule.attendre(ctx.getString(R.string.new_trip))
        // performScrollTo brings the new-trip entry into view before the tap.
        rule.onNodeWithText("✈️ " + ctx.getString(R.string.new_trip)).performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("Nom de la virée")).performTextInput("Week-end à Lyon")
        rule.onNode(hasSetTextAction() and hasText("Destination")).performTextInput("Parc de la Tête d'Or")
        // The start date is typed as dd/mm/yyyy.
        rule.onNode(hasSetTextAction() and hasText("Du (jj/mm/aaaa)")).performTextInput("12/06/2027")
        rule.onNode(hasSetTextAction() and hasText("Un pote à embarquer")).performTextInput("Léa")
        // Léa is added to the member list before the trip is created.
        rule.onNodeWithText("+ Ajouter").performClick()
        rule.onNodeWithText("Créer la virée").performClick()
        rule.attendre("✈️ Week-end à Lyon")
        rule.attendre("Léa")
        // The created trip is found through memberUIDs. single also asserts that this user belongs
        // to exactly one trip.
        val trip = FirebaseFirestore.getInstance().collection("trips").whereArrayContains("memberUIDs", uid).get().result!!.documents.single()
        assertEquals(uid, trip.getString("organizerUID"))
        // The stored timestamp is formatted in the default time zone and compared on day and month
        // only.
        assertEquals("12/06", java.text.SimpleDateFormat("dd/MM").format(trip.getTimestamp("startDate")!!.toDate()))
        // Its destination is placed, for "Mes potes ici".
        assertEquals(listOf(45.7772, 4.8558), listOf(trip.getDouble("latitude"), trip.getDouble("longitude")))
    }

    @Test
    fun aTripsDatePollRetroFriendsNearbyAndDeleteWork() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("trip-actions@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val db = FirebaseFirestore.getInstance()
        val doc = db.collection("trips").document("trip-annecy")
        // Seeds a trip located at 45.9 / 6.12 with one member, who paid the only expense of 120.0.
        doc.set(mapOf("title" to "Virée à Annecy", "memberUIDs" to listOf(uid), "organizerUID" to uid, "organizerName" to "Moi",
            "latitude" to 45.9, "longitude" to 6.12, "members" to listOf(mapOf("displayName" to "Moi", "firebaseUID" to uid)),
            "expenses" to listOf(mapOf("label" to "Gîte", "amount" to 120.0, "paidByName" to "Moi"))))
        // Inès is at about 0.01° from the trip. Paul's presence is far away, so he must be
        // filtered out.
        db.collection("presences").document("trip-ines").set(mapOf("displayName" to "Inès", "latitude" to 45.91, "longitude" to 6.13, "updatedAt" to com.google.firebase.Timestamp.now()))
        db.collection("presences").document("trip-loin").set(mapOf("displayName" to "Paul", "latitude" to 48.85, "longitude" to 2.35, "updatedAt" to com.google.firebase.Timestamp.now()))
        rule.attendre("Nouveau")
        rule.onNodeWithText("Nouveau").performClick()
        toucherCarte("Virée à Annecy")

        // The members' section title, as the detail writes it (upper case, without its count).
        val membres = ctx.getString(R.string.tripdetail_membres, 0).substringBefore(" (").uppercase()
        rule.attendre(membres)
        // The quick actions are a row of their own, scrolled sideways.
        val actions = rule.onAllNodes(hasScrollToNodeAction() and hasAnyDescendant(hasText("💸")) and !hasAnyDescendant(hasText(membres, substring = true))).onFirst()
        actions.performScrollToNode(hasText("Mes potes ici"))
        rule.onNodeWithText("Mes potes ici").performClick()
        rule.attendre("Inès · 1 km")
        // Paul appears nowhere, so the nearby list keeps only close presences.
        assertEquals(0, rule.onAllNodes(hasText("Paul", substring = true)).fetchSemanticsNodes().size)
        rule.onNodeWithText("Fermer").performClick()

        actions.performScrollToNode(hasText("Rétro"))
        rule.onNodeWithText("Rétro").performClick()
        // The total of 120 is shared by a single member, so each friend's part is 120 as well.
        rule.attendre("120,00 € · 120,00 € par pote")
        rule.attendre("Moi a le plus avancé")
        rule.onNodeWithText("Fermer").performClick()

        defiler(ctx.getString(R.string.tripdetail_sondage_date))
        rule.onNodeWithText(ctx.getString(R.string.tripdetail_sondage_date)).performClick()
        rule.onNode(hasSetTextAction() and hasText("Proposer une date")).performTextInput("12 juin")
        rule.onNodeWithText("Ajouter").performClick()
        // Proposing a date stores it with my uid already among its votes.
        rule.waitUntil(10_000) { doc.get().result?.get("datePoll") == listOf(mapOf("date" to "12 juin", "votes" to listOf(uid))) }
        // Tapping my date again takes my vote back.
        rule.onNodeWithText("✓ 12 juin").performClick()
        // Tapping the date again empties its votes but keeps the date.
        rule.waitUntil(10_000) { doc.get().result?.get("datePoll") == listOf(mapOf("date" to "12 juin", "votes" to emptyList<String>())) }
        rule.onNodeWithText("Fermer").performClick()

        defiler(ctx.getString(R.string.tripdetail_supprimer_la_viree))
        rule.onNodeWithText(ctx.getString(R.string.tripdetail_supprimer_la_viree)).performClick()
        // A confirmation is needed before the delete goes through.
        rule.onNodeWithText("Supprimer").performClick()
        // Deletion is checked on the document itself, which must no longer exist.
        rule.waitUntil(10_000) { doc.get().result?.exists() == false }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(ctx.getString(R.string.tripdetail_organisateur))).fetchSemanticsNodes().isEmpty() }
    }
}

/** Balances of a trip's expenses: what each paid minus an equal share. */
class TripDetailRulesTest {
    @Test
    fun eachOneOwesAnEqualShareOfTheTotal() {
        // The expenses total 90 among 3 members, which is 30 each. Moi paid 30 and ends at 0, Léa
        // paid 60 and ends at +30, and Sam paid nothing and ends at −30.
        val e = listOf(TripExpenseUI("Essence", 60.0, "Léa"), TripExpenseUI("Courses", 30.0, "Moi"))
        assertEquals(mapOf("Moi" to 0.0, "Léa" to 30.0, "Sam" to -30.0), soldesDepenses(e, listOf("Moi", "Léa", "Sam")))
        // A payer who is not among the members shares too; no names, no balances.
        assertEquals(mapOf("Moi" to -15.0, "Zoé" to 15.0), soldesDepenses(listOf(TripExpenseUI("Train", 30.0, "Zoé")), listOf("Moi")))
        // No expenses and no members give an empty map.
        assertEquals(emptyMap<String, Double>(), soldesDepenses(emptyList(), emptyList()))
    }
}
