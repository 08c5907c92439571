/*
 * Drives two AI sheets and the AI kill switch through the launched app. Each test signs in, seeds
 * a Firestore group or event, and opens it through OuverturesDemandees. It then walks the sheet by
 * visible texts, tags and content descriptions, and waits for the expected result text. Teardown
 * signs out and makes OuverturesDemandees forget the requested opening, so the next test starts
 * without one. The kill-switch test turns AI_FEATURES_GLOBAL off before anything else, so the
 * refusal shows on the first tool run.
 */
package fr.fendaro.togezer.ai

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.core.FeatureFlags
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.connecter
import fr.fendaro.togezer.spots.toucher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.driver.launcherRule

/**
 * The AI sheets of ComposableSingletonsGapsBatch3, through the app: the chat draft rephrased, a pasted
 * menu checked against the allergies ticked in the event's menu tool. One AI call each (AIJobsTest
 * spends the free plan's 5 a day).
 */
@RunWith(RobolectricTestRunner::class)
class FeuillesIATest {

    /**
     * Launches the app's activity for each test; every step below drives it through Compose
     * semantics.
     */
    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Signing out and forgetting requested openings after each test keeps one test's account and
     * pending conversation out of the next one.
     */
    @After fun fin() { FirebaseAuth.getInstance().signOut(); OuverturesDemandees.oublier() }

    @Test
    fun theChatsDraftIsRephrasedInTheChosenToneAndTakenBack() {
        val moi = rule.connecter("reformuler@example.org")
        runBlocking {
            // The signed-in uid is both a member and the owner, so the band's chat belongs to the
            // user. It is awaited so the group exists before the conversation opens.
            db.collection("groups").document("bande-tons").set(mapOf("name" to "Les Tons", "emoji" to "🎵", "memberUIDs" to listOf(moi, "ton-2"),
                "membersCount" to 2, "ownerUID" to moi)).await()
        }
        // Opens the band's conversation directly instead of going through the tabs. The wait below
        // holds until the message field is in the tree.
        OuverturesDemandees.ouvrirConversation(MessageContext.Band("bande-tons"))
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("TchatGZ.champ.message"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("TchatGZ.champ.message").performTextInput("salut ça va ??")
        // The test window is small: the composer's buttons can sit below its edge, so this one is pressed by its action.
        rule.onNodeWithTag("TchatGZ.btn.reformuler").performSemanticsAction(SemanticsActions.OnClick)
        // The sheet's title must show before a tone is picked, so the tap below hits the opened
        // sheet.
        rule.attendre(ctx.getString(R.string.gapsbatch_reformuler_avec_l_ia))
        // Picks the tone by its content description "Drôle". The text expected below is the draft
        // typed above, rephrased in that tone.
        rule.onNode(hasContentDescription("Drôle")).performClick()
        rule.toucher(ctx.getString(R.string.gapsbatch_utiliser_ce_texte))
        // Tag and text are matched together, so the wait ends only once the rephrased text has
        // replaced the draft in the composer field.
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasTestTag("TchatGZ.champ.message") and hasText("Salut ça va? 😄")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aPastedMenuIsCheckedAgainstTheAllergiesTicked() {
        val uid = rule.connecter("menu-allergies@example.org")
        // Not awaited: waiting for the title below holds until the event has reached the app's
        // screen.
        db.collection("events").document("diner-menu").set(mapOf("title" to "Dîner menu", "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid)))
        rule.attendre("Dîner menu")
        OuverturesDemandees.ouvrirEvenement("diner-menu")
        // Opens the event's AI tools, then the menu scanner among them.
        rule.toucher(ctx.getString(R.string.eventdetail_outils_ia))
        rule.toucher("Scanner un menu")
        rule.attendre(ctx.getString(R.string.gapsbatch_colle_un_menu_pour))
        // The field is found by its set-text action alone, so the sheet must hold only one
        // editable field.
        rule.onNode(hasSetTextAction()).performTextInput("Pâtes à la crème et saumon")
        rule.toucher(ctx.getString(R.string.gapsbatch_allergies_regimes))
        // Ticks the one allergy "Lait" in the picker, then confirms the choice with OK.
        rule.toucher("Lait")
        rule.toucher("OK")
        rule.toucher("Repérer les allergènes")
        // Both texts must show: the allergens found in the pasted menu, and the warning for the
        // ticked allergy that the menu matches.
        rule.attendre("Allergènes repérés : gluten, lait, poisson")
        rule.attendre("le menu semble contenir « Lait »")
    }

    @Test
    fun withTheAIKillSwitchOffAnAIToolIsRefusedBeforeItsRoute() {
        // Set before sign-in and before the event opens, so the tool finds the switch off on first
        // use. The error then carries the code ia_coupee instead of a result.
        FeatureFlags.set(ctx, FeatureFlags.Flag.AI_FEATURES_GLOBAL, false)
        val uid = rule.connecter("ia-coupee@example.org")
        db.collection("events").document("diner-coupe").set(mapOf("title" to "Dîner coupé", "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid)))
        rule.attendre("Dîner coupé")
        OuverturesDemandees.ouvrirEvenement("diner-coupe")
        rule.toucher(ctx.getString(R.string.eventdetail_outils_ia))
        rule.toucher("Vibe matchmaker")
        rule.toucher("Trouver les affinités")
        rule.attendre("Erreur : ia_coupee")
    }
}
