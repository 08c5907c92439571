package fr.fendaro.togezer.plans

import android.content.Context
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import stubs.driver.launcherRule

/** The trip ("virée") detail, opened from its card in Plans, and its expense form. */
@RunWith(RobolectricTestRunner::class)
class TripDetailTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    private fun AndroidComposeTestRule<*, *>.attendre(texte: String) =
        waitUntil(10_000) { onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the trip detail (the list holding the members' header) to [texte]. */
    private fun defiler(texte: String) {
        rule.attendre("MEMBRES")
        rule.onAllNodes(hasScrollToNodeAction()).filterToOne(hasAnyDescendant(hasText("MEMBRES", substring = true)))
            .performScrollToNode(hasText(texte, substring = true))
    }

    @After
    fun fin() = FirebaseAuth.getInstance().signOut()

    @Test
    fun tappingATripCardShowsTheTripAndAnExpenseIsAdded() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("trip-detail@example.org", "secret-123")
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val doc = FirebaseFirestore.getInstance().collection("trips").document("trip-biarritz")
        doc.set(mapOf("title" to "Virée à Biarritz", "destination" to "Biarritz", "memberUIDs" to listOf(uid, "trip-lea"),
            "organizerUID" to uid, "organizerName" to "Moi",
            "members" to listOf(mapOf("displayName" to "Moi", "firebaseUID" to uid, "status" to "accepted"), mapOf("displayName" to "Léa", "firebaseUID" to "trip-lea")),
            "expenses" to listOf(mapOf("label" to "Essence", "amount" to 60.0, "paidByName" to "Léa"))))
        rule.attendre("Nouveau")
        rule.onNodeWithText("Nouveau").performClick()
        rule.attendre("Virée à Biarritz")
        rule.onNodeWithText("Virée à Biarritz", substring = true).performClick()
        rule.attendre(ctx.getString(R.string.tripdetail_organisateur))

        rule.onNodeWithText("💸").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val form = rule.onAllNodes(hasScrollToNodeAction()).filterToOne(hasAnyDescendant(hasSetTextAction()))
        mapOf("Libellé" to "Courses", "Montant" to "40", "Catégorie" to "food", "Payé par" to "Moi").forEach { (champ, v) ->
            form.performScrollToNode(hasText(champ))
            rule.onNode(hasSetTextAction() and hasText(champ)).performTextInput(v)
        }
        form.performScrollToNode(hasText("Enregistrer"))
        rule.onNodeWithText("Enregistrer").performClick()
        rule.waitUntil(10_000) {
            @Suppress("UNCHECKED_CAST")
            (doc.get().result?.get("expenses") as? List<Map<String, Any?>>)?.any { it["label"] == "Courses" && it["amount"] == 40.0 && it["paidByName"] == "Moi" } == true
        }
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "Dépense ajoutée" }
        // The form closes and the live detail shows the expenses and their new total.
        defiler("Essence (Léa)")
        defiler("100,00 €")
        rule.onNodeWithContentDescription("Fermer").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(ctx.getString(R.string.tripdetail_organisateur))).fetchSemanticsNodes().isEmpty() }
    }
}

/** Balances of a trip's expenses: what each paid minus an equal share. */
class TripDetailRulesTest {
    @Test
    fun eachOneOwesAnEqualShareOfTheTotal() {
        val e = listOf(TripExpenseUI("Essence", 60.0, "Léa"), TripExpenseUI("Courses", 30.0, "Moi"))
        assertEquals(mapOf("Moi" to 0.0, "Léa" to 30.0, "Sam" to -30.0), soldesDepenses(e, listOf("Moi", "Léa", "Sam")))
        // A payer who is not among the members shares too; no names, no balances.
        assertEquals(mapOf("Moi" to -15.0, "Zoé" to 15.0), soldesDepenses(listOf(TripExpenseUI("Train", 30.0, "Zoé")), listOf("Moi")))
        assertEquals(emptyMap<String, Double>(), soldesDepenses(emptyList(), emptyList()))
    }
}
