/*
 * Exercises the AI-backed features end to end: the top-bar Orchestrateur, a band's AI organizer,
 * the agent hub opened from a link, voice notes, the AI avatar and the serendipity reveal. Each
 * test signs a user in, sets data in Firestore, in BackendStub or through a deep link, and then
 * drives the UI. Where a result is written in the background, the test polls Firestore or a shared
 * state object until it holds. Deep links are delivered as ACTION_VIEW intents to the running
 * activity through the lien helper.
 */
package fr.fendaro.togezer.ia

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.features.serendipity.SerendipityReveal
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.connecter
import fr.fendaro.togezer.spots.photoDuTelephone
import fr.fendaro.togezer.spots.repondre
import fr.fendaro.togezer.spots.toucher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStub
import stubs.driver.deliverIntent
import stubs.driver.launcherRule
import java.util.Date

/** L'Orchestrateur de la barre du haut, l'organisateur IA d'une bande, le hub de l'agent, la note vocale, l'avatar IA et la révélation de sérendipité. */
@RunWith(RobolectricTestRunner::class)
class OrchestrateurTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Re-fetched on each use, so it always returns the Firestore instance of the current test's
     * app.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Only sign-in is reset here; each test uses its own document ids, so data from one test does
     * not match another.
     */
    @After fun fin() { FirebaseAuth.getInstance().signOut() }

    /**
     * Sends the URI as an ACTION_VIEW intent to the activity that is already running, the same
     * path an external link would take.
     */
    private fun lien(uri: String) = rule.activityRule.scenario.onActivity { deliverIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(uri))) }

    @Test
    fun theTopBarClapStartsMyConfirmedEventThenThePlanAutoProposes() {
        val uid = rule.connecter("orchestre@example.org")
        // Launched (isConfirmed) and starting in an hour: the clap offers it.
        db.collection("events").document("ev-orch").set(mapOf("title" to "Pique-nique", "organizerFirebaseUID" to uid,
            "isConfirmed" to true, "status" to "scheduled", "date" to Timestamp(Date(System.currentTimeMillis() + 3_600_000))))
        rule.attendre("🎬")
        rule.onNodeWithTag("Orchestrateur.btn").performClick()
        rule.toucher("Orchestrer l'événement")
        // Polls the event document. getBoolean gives null while the field is absent, and comparing
        // with == true treats that as not yet.
        rule.waitUntil(10_000) { runBlocking { db.collection("events").document("ev-orch").get().await().getBoolean("isOrchestrating") } == true }
        rule.attendre("Dis-moi ce que tu veux organiser")
        rule.onNode(hasSetTextAction()).performTextInput("Un resto samedi")
        rule.onNode(hasText("✨")).performClick()
        rule.attendre("5 idées pour toi")
    }

    @Test
    fun theAiOrganizerCreatesTheChosenProposalForTheBand() {
        rule.maBande("organise@example.org", "bande-orga", "socialBrain")
        rule.outil("organiser")
        rule.onNode(hasSetTextAction() and hasTestTag("Organizer.intent")).performTextInput("Un bowling samedi")
        rule.onNodeWithTag("Organizer.btn.proposer").performScrollTo().performClick()
        // Chooses the proposal marked "Original : ". The check at the end relies on this, because
        // it looks for a stored title starting with "Original".
        rule.toucher("Original : ")
        rule.toucher("Créer le plan pour Les Loutres")
        rule.attendre("Plan créé")
        assertTrue(BackendStub.donnees.fiches.values.any { it.optBoolean("agent") && it.optString("bandId") == "bande-orga" && it.optString("title").startsWith("Original") })
    }

    @Test
    fun aConciergeLinkOpensTheAgentHubWhoseProposalOpensItsEvent() {
        val uid = rule.connecter("concierge@example.org")
        // The proposal is placed directly in the backend stub, with the user as "par" and agent
        // set to true, so the hub has something to list for this id.
        BackendStub.donnees.fiches["evenement/ev-agent"] = JSONObject(mapOf("id" to "ev-agent", "title" to "Karaoké vendredi", "emoji" to "🎤",
            "par" to uid, "agent" to true, "createdAt" to System.currentTimeMillis()))
        lien("togezer://concierge?id=ev-agent")
        rule.attendre("Agent Hub")
        rule.toucher("Karaoké vendredi")
        // Opening the proposal must record its id as the requested event.
        rule.waitUntil(10_000) { OuverturesDemandees.evenement.value == "ev-agent" }
    }

    @Test
    fun theVoiceLinkRecordsANote() {
        rule.connecter("voix@example.org")
        // Granting the microphone permission before the link means recording can start without a
        // permission prompt.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        lien("togezer://voice")
        rule.attendre("Note vocale")
        rule.onNodeWithTag("VoiceNote.btn.micro").performClick()
        rule.toucher("Arrêter")
        // Stopping right after starting, the note is expected to show an elapsed time of zero.
        rule.attendre("Note de 0:0")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theProfileMakesAnAiAvatarAndSavesIt() {
        val uid = rule.connecter("avatar@example.org")
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.TestTag, "Barre.btn.profil")).performClick()
        rule.toucher(ctx.getString(R.string.avatargenerator_avatar_ia))
        rule.toucher(ctx.getString(R.string.profile_bibliotheque))
        // Answers the picker's GET_CONTENT request with a photo from the phone, so the generator
        // has an input image.
        rule.repondre(Intent.ACTION_GET_CONTENT, photoDuTelephone(ctx))
        rule.toucher("Générer mon avatar")
        // The matcher needs the button to be enabled, not just present, so the wait below lasts
        // until generation has finished.
        val utiliser = hasText(ctx.getString(R.string.avatargenerator_utiliser)) and isEnabled()
        rule.waitUntil(20_000) { rule.onAllNodes(utiliser).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(utiliser).performClick()
        // Saving is only proven once the user's Firestore document holds an avatarURL; the wait
        // allows up to 20 s.
        rule.waitUntil(20_000) { runBlocking { db.collection("users").document(uid).get().await().getString("avatarURL") } != null }
    }

    @Test
    fun aConvergenceTheServerReportsIsRevealed() {
        rule.connecter("revele@example.org")
        // Feeds the reveal a response shaped like the server's, with triggered true and one
        // friend, without any network call.
        SerendipityReveal.depuisReponse(JSONObject("""{"triggered":true,"friends":[{"uid":"u-malo","name":"Malo"}]}"""))
        rule.attendre("Malo est tout près !")
        rule.toucher("Génial")
        // Tapping the button must empty the list of revealed friends.
        rule.waitUntil(5_000) { SerendipityReveal.amis.value.isEmpty() }
    }
}
