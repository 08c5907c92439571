/*
 * Robolectric UI tests for a band's Social Brain tools and the band organism, run on the app
 * started by launcherRule. They check what the tools store by reading BackendStub.donnees.fiches.
 * maBande turns on the flags, signs up a user, writes a two-member band to `groups` and opens the
 * Potes band section. outil then opens the band menu, the brainstorm mode and one tool, so tests
 * call the two helpers in that order. After each test the user is signed out and the flag
 * preferences are cleared, so neither carries over to the next test.
 */
package fr.fendaro.togezer.ia

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import androidx.compose.runtime.mutableStateOf
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.brain.requestSuggestion
import kotlinx.coroutines.runBlocking
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.toucher
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStub
import stubs.driver.launcherRule

/**
 * This is read on every access and returns the application context of the running test.
 */
private val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** Connecté, avec une bande de deux membres dans `groups`, sur l'onglet Potes, section des bandes. */
internal fun AndroidComposeTestRule<*, *>.maBande(email: String, id: String, vararg drapeaux: String): String {
    // Flags are written straight into the preferences file before the UI reads them. commit()
    // writes synchronously, so they are in place before sign-up.
    ctx.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE).edit().apply { drapeaux.forEach { putBoolean(it, true) } }.commit()
    // The task's result is read at once, so sign-up must already be complete when this line runs.
    val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-123").result.user!!.uid
    // The second member's id is built from the band id, e.g. 'bande-boussole' gives
    // 'ami-bande-boussole', which the compass test looks for. The new user is both member and
    // owner.
    FirebaseFirestore.getInstance().collection("groups").document(id).set(mapOf("name" to "Les Loutres", "emoji" to "🦦",
        "memberUIDs" to listOf(uid, "ami-$id"), "membersCount" to 2, "ownerUID" to uid))
    // onFirst is used because the tab label can match more than one node.
    attendre(Tab.Potes.label)
    onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
    // The section tag can appear only after the tab switch, so the test waits up to 10 s before
    // clicking it.
    waitUntil(10_000) { onAllNodes(hasTestTag("PotesScreen.section.GROUPES")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("PotesScreen.section.GROUPES").performClick()
    return uid
}

/** Le menu de la bande → Brainstorm (le Cerveau Social) → l'outil [cle]. */
internal fun AndroidComposeTestRule<*, *>.outil(cle: String) {
    // The menu button may be off screen, so it is scrolled into view before the click.
    waitUntil(10_000) { onAllNodes(hasTestTag("PotesScreen.btn.bandMenu")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("PotesScreen.btn.bandMenu").performScrollTo().performClick()
    toucher(ctx.getString(R.string.delib_mode_brainstorm))
    attendre("Cerveau Social")
    // The tool tag is built from cle, e.g. 'chaos' gives 'SocialBrain.btn.chaos'.
    waitUntil(10_000) { onAllNodes(hasTestTag("SocialBrain.btn.$cle")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("SocialBrain.btn.$cle").performClick()
}

/** Les outils du Cerveau Social d'une bande (chaos, univers, boussole, sérendipité) et l'organisme de la bande. Le quota d'appels IA (5 par jour) compte pour tout le processus : l'organisateur est essayé dans OrchestrateurTest. */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: the floating buttons above the tabs leave the small default window too little room.
@Config(qualifiers = "w411dp-h891dp")
class CerveauTest {

    /**
     * The rule launches the app that each test drives.
     */
    @get:Rule val rule = launcherRule()

    /**
     * Runs after every test, whatever its outcome.
     */
    @After fun fin() {
        FirebaseAuth.getInstance().signOut()
        ctx.getSharedPreferences("togezer_feature_flags", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Test
    fun theChaosEngineStartsAnAdventureForTheBand() {
        // Only the socialBrain flag is needed. The check passes if any stored record has this band
        // id and a steps field.
        rule.maBande("chaos@example.org", "bande-chaos", "socialBrain")
        rule.outil("chaos")
        rule.toucher("SURPRENEZ-NOUS")
        rule.attendre("3 étapes")
        assertTrue(BackendStub.donnees.fiches.values.any { it.optString("bandId") == "bande-chaos" && it.has("steps") })
    }

    @Test
    fun theParallelUniverseScansIdeasTheBandNeverTried() {
        rule.maBande("univers@example.org", "bande-univers", "socialBrain")
        rule.outil("univers")
        rule.toucher("Scanner les univers")
        // The scan result must show before the suggestion part of the test starts.
        rule.attendre("Atelier poterie")
        // The brain's suggestion is still there after a tool was opened and left.
        rule.toucher("← Retour")
        rule.toucher("Demander au Cerveau")
        rule.attendre("Et si on se voyait samedi ?")
        // The universe button is scrolled into view, opened, then left with the back button before
        // the suggestion is checked again.
        rule.onNodeWithTag("SocialBrain.btn.univers").performScrollTo().performClick()
        rule.toucher("← Retour")
        rule.attendre("Et si on se voyait samedi ?")
    }

    @Test
    fun aSuggestionAskedSignedOutLeavesNoSpinner() = runBlocking {
        val chargement = mutableStateOf(false)
        requestSuggestion("bande-x", chargement, mutableStateOf(null))
        assertFalse(chargement.value)
    }

    @Test
    fun theSocialCompassRecordsTheStrategyChosenForAFriend() {
        // The compass needs both the socialBrain and socialCompass flags.
        rule.maBande("boussole@example.org", "bande-boussole", "socialBrain", "socialCompass")
        rule.outil("boussole")
        // The friend row is tagged with the second member's id that maBande wrote.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("Compass.ami.ami-bande-boussole")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("Compass.ami.ami-bande-boussole").performClick()
        rule.toucher("Une invitation")
        rule.attendre("✅ Une invitation")
        // The test waits until a stored record links the friend to the chosen strategy's title.
        rule.waitUntil(5_000) { BackendStub.donnees.fiches.values.toList().any { it.optString("friendUID") == "ami-bande-boussole" && it.optJSONObject("choisie")?.optString("title") == "Une invitation" } }
    }

    @Test
    fun switchingSerendipityOnEnrolsMeAndStartsThePings() {
        // The uid is kept to check the enrolment written to the server record.
        val uid = rule.maBande("serendip@example.org", "bande-serendip", "socialBrain", "serendipity")
        rule.outil("serendipite")
        // The switch stays locked until the band's status has been read.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("Serendipity.switch") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("Serendipity.switch").performClick()
        rule.attendre("Mode actif")
        // The uid is looked for in the JSON text of the enabledMembers array.
        assertTrue(uid in BackendStub.donnees.fiches["serendip/bande-serendip"]!!.getJSONArray("enabledMembers").toString())
        // Besides the server record, two local preference files must record the active band and
        // the switch being on.
        assertTrue(ctx.getSharedPreferences("serendipity", Context.MODE_PRIVATE).getStringSet("activeBands", null)!!.contains("bande-serendip"))
        assertTrue(ctx.getSharedPreferences("togezer_serendipity", Context.MODE_PRIVATE).getBoolean("enabled", false))
    }

    @Test
    fun theOrganismOfABandInGroupsShowsTheVitalSheetFromTheServer() {
        // No flags are passed: the organism entry is reached from the band section without the
        // Social Brain.
        rule.maBande("vital@example.org", "bande-vitale")
        rule.toucher(ctx.getString(R.string.potes_organism_title))
        // Two members, no plan: 2 × 5 points of engagement.
        rule.attendre(ctx.getString(R.string.parity_screens_p1_score_vital) + " : 10/100")
    }
}
