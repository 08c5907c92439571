package fr.fendaro.togezer.ai

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.connecter
import fr.fendaro.togezer.spots.photoDuTelephone
import fr.fendaro.togezer.spots.repondre
import fr.fendaro.togezer.spots.toucher
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub
import stubs.driver.launcherRule
import javax.imageio.ImageIO

/**
 * The AI jobs, through the app: the band's AI screens from Potes, the event's AI tools from its detail.
 * The app counts AI calls against the free plan's 5 a day in one counter for the whole process, so the
 * tests here make 5 between them (cards 3, montage 1, predictor 1).
 */
@RunWith(RobolectricTestRunner::class)
class AIJobsTest {

    @get:Rule val rule = launcherRule()

    companion object {
        @JvmStatic @BeforeClass fun backend() { System.setProperty("togezer.backend", BackendStub.start()) }
    }

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = FirebaseFirestore.getInstance()

    /** My band « Les Loups » (an id of its own: the stand-in server keeps the bands it learnt), in Potes › Groupes. */
    private fun maBande(uid: String) {
        db.collection("groups").document("loups-$uid").set(mapOf("name" to "Les Loups", "emoji" to "🐺", "memberUIDs" to listOf(uid),
            "membersCount" to 1, "ownerUID" to uid))
        rule.onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("PotesScreen.section.GROUPES")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("PotesScreen.section.GROUPES").performClick()
    }

    private fun retour() = rule.toucher("← " + ctx.getString(R.string.parity_screens_retour))

    private fun saisir(texte: String) = rule.onNode(hasSetTextAction()).performTextInput(texte)

    @After fun fin() { FirebaseAuth.getInstance().signOut(); OuverturesDemandees.oublier() }

    @Test
    fun theBandMenusPredictorAnalysesTheBandAndItsSuggestionOrganisesAnOuting() {
        maBande(rule.connecter("predicteur@example.org"))
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("PotesScreen.btn.bandMenu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("PotesScreen.btn.bandMenu").performScrollTo().performClick()
        rule.toucher(ctx.getString(R.string.predictive_title))
        rule.toucher(ctx.getString(R.string.seraphineais_analyser_maintenant))
        rule.attendre("Confiance")
        // Opened again, it shows the analysis the server kept for the band.
        retour()
        rule.onNodeWithTag("PotesScreen.btn.bandMenu").performScrollTo().performClick()
        rule.toucher(ctx.getString(R.string.predictive_title))
        rule.attendre("Confiance")
        rule.toucher("Proposer un plan à")
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("PotesScreen.express.ok")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theBandRowsCardsOpenMyRoleTheGroupTranslatorAndTgzVoice() {
        maBande(rule.connecter("cartes-ia@example.org"))
        rule.toucher(ctx.getString(R.string.potes_personality_title))
        rule.toucher("Révéler mon rôle")
        rule.attendre("action(s) comptée(s) pour toi")
        retour()
        rule.toucher(ctx.getString(R.string.potes_translator_title))
        saisir("Salut la bande")
        rule.toucher("Traduire pour le groupe")
        rule.attendre("[en] Salut la bande")
        retour()
        rule.toucher(ctx.getString(R.string.potes_voice_title))
        saisir("un resto samedi")
        rule.onNodeWithText("→").performSemanticsAction(SemanticsActions.OnClick)
        rule.attendre("Pour « un resto samedi »")
    }

    @Test
    fun theBandMenusPersonalitiesOpenForThatBand() {
        maBande(rule.connecter("personnalites@example.org"))
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("PotesScreen.btn.bandMenu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("PotesScreen.btn.bandMenu").performScrollTo().performClick()
        rule.toucher(ctx.getString(R.string.personality_full_title))
        rule.attendre(ctx.getString(R.string.parity_screens_ton_role_dans_la_bande))
        rule.attendre(ctx.getString(R.string.parity_screens_analyser))
    }

    @Test
    fun aPlanOverTwoWeeksOldBringsTheRewindCardToPotesNews() {
        val uid = rule.connecter("rewind@example.org")
        db.collection("events").document("vieux-plan").set(mapOf("title" to "Bowling", "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid),
            "date" to com.google.firebase.Timestamp(java.util.Date(System.currentTimeMillis() - 20 * 86_400_000L))))
        rule.onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
        rule.attendre("Dernier plan")
    }

    /** My event « Soirée IA » with the arbitre and budget blocs, opened on its AI tools. */
    private fun outilsIA(uid: String) {
        db.collection("events").document("soiree-ia").set(mapOf("title" to "Soirée IA", "organizerFirebaseUID" to uid, "participantUIDs" to listOf(uid),
            "enabledBlocks" to listOf("arbitre", "budgetWhisperer"), "arbitreOptions" to listOf(mapOf("id" to "pizza", "label" to "Pizza", "emoji" to "🍕"))))
        rule.attendre("Soirée IA")
        OuverturesDemandees.ouvrirEvenement("soiree-ia")
        rule.toucher("Outils IA")
    }

    @Test
    fun theEventsArbitreAndBudgetSheetsKeepMyPrivateAnswers() {
        val uid = rule.connecter("feuilles-privees@example.org")
        outilsIA(uid)
        val prive = db.collection("events").document("soiree-ia").collection("tgzPrivate").document(uid)
        rule.toucher("Arbitre TGZ")
        rule.toucher("🍕 Pizza")
        rule.toucher(ctx.getString(R.string.tgzprivates_voter))
        rule.attendre(ctx.getString(R.string.tgzprivates_vote_enregistre))
        rule.waitUntil(10_000) { (prive.get().result?.get("arbitre") as? Map<*, *>)?.get("choices") == listOf("pizza") }
        rule.toucher(ctx.getString(R.string.tgzprivates_compris))
        rule.toucher(ctx.getString(R.string.tgzprivates_budget_whisperer))
        rule.toucher(ctx.getString(R.string.tgzprivates_envoyer_ma_reponse))
        rule.waitUntil(10_000) { ((prive.get().result?.get("budget") as? Map<*, *>)?.get("amountCents") as? Number)?.toInt() == 5000 }
    }

    @Test
    fun theMontageSendsThePhotosItWasGiven() {
        outilsIA(rule.connecter("montage@example.org"))
        rule.toucher("Montage photo")
        rule.toucher("Ajouter des photos")
        rule.repondre(Intent.ACTION_GET_CONTENT, photoDuTelephone(ctx))
        rule.toucher("Générer le montage (1)")
        // The stand-in tiles the photos it received (240 px each), where a count alone gives a 720 px poster.
        rule.waitUntil(10_000) {
            synchronized(BackendStub.donnees) { BackendStub.donnees.fichiers.values.toList() }
                .any { (_, o) -> ImageIO.read(o.inputStream())?.width == 240 }
        }
    }
}
