/*
 * Runs Robolectric UI journeys through the Plans-tab screens that a feature flag switches on:
 * friend balances, the one-sentence plan, AI recommendations and the zen wizard. Each test stores
 * a flag in the "togezer_feature_flags" preferences, signs in through the shared connecter helper,
 * and seeds Firestore documents where it needs them. It then drives the Compose tree by text and
 * test tag, and waits for expected texts with attendre. The backend property is set once for the
 * class. Flags are cleared and the user is signed out after every test, so each test starts with
 * every flag off and nobody signed in.
 */
package fr.fendaro.togezer.plans

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.spots.connecter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStub
import stubs.driver.launcherRule

/** Les écrans de l'onglet Plans derrière un drapeau : soldes entre potes, ZenPlan en une phrase, assistant ZenPlan. */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: the floating buttons above the tabs leave the small default window too little room.
@Config(qualifiers = "w411dp-h891dp")
class PlansJobsTest {

    /**
     * The launcher rule is what attendre and the node finders run against; every test drives the
     * app it launches.
     */
    @get:Rule val rule = launcherRule()

    companion object {
        // Runs once, before any test of the class, and publishes whatever BackendStub.start()
        // returns under the "togezer.backend" system property.
        @JvmStatic @BeforeClass fun backend() { System.setProperty("togezer.backend", BackendStub.start()) }
    }

    /**
     * A getter, so the application context is looked up again on every use rather than captured at
     * construction.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The preferences file where these tests store their flags; fin clears all of it after each
     * test.
     */
    private val flags get() = ctx.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE)

    /**
     * Polls for up to 10 seconds until some node contains texte as a substring, and fails the test
     * on timeout. It searches the unmerged tree, so text inside a merged card or button still
     * counts. It only checks that the node exists, not that it is on screen.
     */
    private fun AndroidComposeTestRule<*, *>.attendre(texte: String) =
        waitUntil(10_000) { onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * commit writes the flag synchronously, so it is stored before the sign-in starts; the uid
     * comes back from the shared connecter rule extension.
     */
    private fun connecter(email: String, flag: String): String {
        flags.edit().putBoolean(flag, true).commit()
        return rule.connecter(email)
    }

    /** Signs in with the zenPlan flag and opens the zen wizard on its first step. */
    private fun ouvrirZen(email: String) {
        connecter(email, "zenPlan")
        rule.attendre(ctx.getString(R.string.plans_entree_zenplan))
        rule.onNodeWithText(ctx.getString(R.string.plans_entree_zenplan)).performClick()
        // Waits for the duration question so every caller begins on the wizard's first step.
        rule.attendre(ctx.getString(R.string.zenplanfull_quelle_duree))
    }

    @After
    fun fin() {
        // clear removes every flag in the file, not only the one this test set.
        flags.edit().clear().commit()
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun theBandMenuOpensBalancesWithWhatIsStillOwed() {
        val uid = connecter("plans-soldes@example.org", "friendBalance")
        val db = FirebaseFirestore.getInstance()
        // A group whose only member is the signed-in user, so it shows under the groups section.
        db.collection("groups").document("plans-soldes-bande").set(mapOf("name" to "Les Loutres", "emoji" to "🦦", "memberUIDs" to listOf(uid), "membersCount" to 1, "ownerUID" to uid))
        // Another user paid 2500 cents and split it 1250/1250 with nothing paid, so the signed-in
        // user owes 1250 cents, displayed as 12,50 € in French format. The set calls are not
        // awaited; the text waits below absorb the delay.
        db.collection("splits").document("plans-soldes-1").set(mapOf("eventTitle" to "Resto du quai", "totalAmountCents" to 2500, "payerUID" to "lou", "payerName" to "Lou",
            "participantUIDs" to listOf(uid, "lou"), "createdAt" to Timestamp.now(),
            "participants" to listOf(mapOf("uid" to uid, "name" to "Sam", "amountCents" to 1250, "paid" to false), mapOf("uid" to "lou", "name" to "Lou", "amountCents" to 1250, "paid" to false))))
        // onFirst, because the tab label can match more than one node.
        rule.onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
        rule.onNodeWithTag("PotesScreen.section.GROUPES").performClick()
        rule.attendre("Les Loutres")
        // The band menu button may sit below the fold, so it is scrolled into view before the
        // click.
        rule.onNodeWithTag("PotesScreen.btn.bandMenu").performScrollTo().performClick()
        rule.attendre(ctx.getString(R.string.potes_fil_balance_title))
        rule.onNodeWithText(ctx.getString(R.string.potes_fil_balance_title)).performScrollTo().performClick()
        rule.attendre(ctx.getString(R.string.friendbalance_a_regulariser))
        rule.attendre("Sam → Lou")
        rule.attendre("12,50 €")
        rule.attendre("Resto du quai")
    }

    @Test
    fun aSentenceBecomesASmartPlanWithTheBricksLeftToFill() {
        connecter("plans-smart@example.org", "zenPlan")
        rule.attendre(ctx.getString(R.string.plans_entree_smartplan))
        rule.onNodeWithText(ctx.getString(R.string.plans_entree_smartplan)).performClick()
        // Waits for the sentence field to exist before typing, since onNode below needs exactly
        // one text field.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The sentence names a place and a headcount but no date and no budget.
        rule.onNode(hasSetTextAction()).performTextInput("Week-end à Annecy pour 6 potes")
        rule.onNodeWithText(ctx.getString(R.string.smartplan_analyser)).performClick()
        rule.attendre("EXTRAIT")
        rule.attendre("Annecy")
        // Nothing said about the date or the budget: both are bricks left to fill.
        rule.onNodeWithTag("SmartPlan.list").performScrollToNode(hasText("Budget"))
        rule.attendre("À COMPLÉTER")
        rule.attendre("Date")
    }

    @Test
    fun theRecommendationsChipAsksTheAIForAnOuting() {
        connecter("plans-recos@example.org", "aiRecommendations")
        rule.attendre(ctx.getString(R.string.plans_recommandations_ia))
        // The chip's text carries an emoji prefix; the exact-text finder needs it, while attendre
        // above matched by substring.
        rule.onNodeWithText("💡 " + ctx.getString(R.string.plans_recommandations_ia)).performClick()
        rule.attendre("Trouver un bon resto")
        rule.onNodeWithText("Trouver un bon resto").performClick()
        rule.attendre("(restaurant)")
    }

    @Test
    fun theZenWizardWalksItsStepsForwardAndBack() {
        ouvrirZen("plans-zen@example.org")
        // Picks the half-day duration. Each Next then moves one step and waits for that step's
        // question.
        rule.onNodeWithText(ctx.getString(R.string.zenplan_demi_journee)).performClick()
        listOf(R.string.zenplanfull_quel_perimetre, R.string.zenplanfull_quel_type_d_experience).forEach {
            rule.onNodeWithText("Suivant →").performClick()
            rule.attendre(ctx.getString(it))
        }
        rule.onNodeWithText("🧘 Yoga").performClick()
        // After two Next presses from step 1, the counter reads 3/6; Previous brings back the
        // perimeter step and 2/6.
        rule.attendre("3/6")
        rule.onNodeWithText(ctx.getString(R.string.zenplanfull_precedent)).performClick()
        rule.attendre(ctx.getString(R.string.zenplanfull_quel_perimetre))
        rule.attendre("2/6")
    }

    @Test
    fun theZenWizardsTripShowsInMyTrips() {
        ouvrirZen("plans-zen-viree@example.org")
        // Passes the duration step without choosing, then types the destination on the perimeter
        // step.
        rule.onNodeWithText("Suivant →").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Annecy")
        rule.onNodeWithText("Suivant →").performClick()
        // Leaving the filters searches the places around the destination typed (the backend's /zen/search) and shows them.
        rule.onNodeWithText("Suivant →").performClick()
        rule.attendre("Spa du Centre")
        rule.onNodeWithText("Spa du Centre", substring = true).performClick()
        // Two more steps need no input before the create button.
        repeat(2) { rule.onNodeWithText("Suivant →").performClick() }
        rule.onNodeWithText("🍃 Créer le ZenPlan").performClick()
        rule.attendre("Nouveau")
        rule.onNodeWithText("Nouveau").performClick()
        rule.attendre("MES VIRÉES")
        rule.attendre("ZenPlan · Spa du Centre")
        // single fails unless exactly one trip has this title.
        val viree = FirebaseFirestore.getInstance().collection("trips").whereEqualTo("title", "ZenPlan · Spa du Centre").get().result.documents.single()
        // The 0.5 delta accepts any latitude from 45.4 to 46.4.
        assertEquals(45.9, viree.getDouble("latitude")!!, 0.5)
        // Its detail counts its organizer among its members.
        rule.onNodeWithText("ZenPlan · Spa du Centre", substring = true).performClick()
        // The members header is built from the same plural-less string with a count of 1,
        // uppercased as it is displayed.
        rule.attendre(ctx.getString(R.string.tripdetail_membres, 1).uppercase())
    }
}
