/*
 * Drives the app from launch under Robolectric: splash and invitation prompt, sign-in screen, tab
 * shell, welcome tour, the TGZ butler, the floating buttons and the minimum-version gate. Tests
 * sign in by creating a Firebase user and treat the Spots tab label as the sign that the shell is
 * up. Tour state lives in the TooltipState object, which tests read directly. fin stops the tour,
 * signs out, deletes config/app and clears OuverturesDemandees, since these outlast a test.
 * Several tests recreate the activity to check what a second start shows.
 */
package fr.fendaro.togezer

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.features.plans.ReglesApparition
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.ui.tooltip.TooltipState
import fr.fendaro.togezer.ui.tooltip.TourScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.driver.launcherRule
import stubs.driver.screenTexts

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Unlike OpeningTest's helper, this one matches the whole text exactly, on the unmerged tree,
     * within 10 s.
     */
    private fun AndroidComposeTestRule<*, *>.attendre(texte: String) =
        waitUntil(10_000) { onAllNodes(hasText(texte), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.getInstance().collection("config").document("app").delete()
        OuverturesDemandees.oublier()
        TooltipState.stopTour()
    }

    /** Signs in and taps the floating button whose tour anchor is [cle] (the buttons carry no text). */
    private fun toucherBoutonFlottant(cle: String) {
        // The email includes the key, so each button test signs in a user of its own.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("fab-$cle@example.org", "secret-123")
        rule.attendre(Tab.Spots.label)
        // A button's anchor appears only once it has been laid out, and getValue below would throw
        // without it.
        rule.waitUntil(10_000) { TooltipState.anchors[cle] != null }
        val a = TooltipState.anchors.getValue(cle)
        // The click lands at the anchor's center in root coordinates: an anchor at (300, 700) of
        // 56×56 px is clicked at (328, 728).
        rule.onRoot().performTouchInput { click(Offset(a.x + a.width / 2f, a.y + a.height / 2f)) }
    }

    /** The welcome tour starts by itself on the first start only, over the top bar, the tabs and the floating buttons. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theWelcomeTourShowsOnceOnTheFirstStart() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("welcome@example.org", "secret-123")
        rule.attendre(Tab.Spots.label)
        // Removing the seen flag before recreating makes the next start a first start; commit
        // writes synchronously, so the flag is gone before recreate runs.
        ctx.getSharedPreferences("togezer", Context.MODE_PRIVATE).edit().remove("visite_accueil_vue").commit()
        rule.activityRule.scenario.recreate()
        rule.waitUntil(10_000) { TooltipState.tourActive }
        // The tour must open on the welcome screen's title in the current language.
        assertEquals(TourScreen.WELCOME.title(TooltipState.isEN), TooltipState.tourTitle)
        assertTrue(TooltipState.tourKeys.containsAll(listOf("logo", "tab_plans", "fab_magic", "fab_chat")))
        TooltipState.stopTour()
        // With the tour stopped, a second start must not bring it back.
        rule.activityRule.scenario.recreate()
        rule.attendre(Tab.Spots.label)
        // waitForIdle lets startup effects run before the assertion, so a late tour start would
        // still be caught.
        rule.waitForIdle()
        assertFalse(TooltipState.tourActive)
    }

    /** Once the tour is seen, TGZ the butler shows at the start for a new unread message, and not again for the same one. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun tgzShowsAtTheStartForANewUnreadMessageOnly() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("tgz@example.org", "secret-123")
        rule.attendre(Tab.Spots.label)
        // Clearing arbitrageFait lets the startup display choice run again; it is cleared both
        // before the message arrives and before the restart.
        ReglesApparition.arbitrageFait = false
        // An unread inbox message of type message is what should bring TGZ forward.
        FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().currentUser!!.uid)
            .collection("inbox").document("m-1").set(mapOf("type" to "message", "title" to "Salut", "read" to false, "updatedAt" to Timestamp.now()))
        rule.attendre("1 message en attente")
        rule.onNodeWithText("C'est bon, merci TGZ").performClick()
        ReglesApparition.arbitrageFait = false
        rule.activityRule.scenario.recreate()
        rule.attendre(Tab.Spots.label)
        rule.waitForIdle()
        // After the dismissal and a restart, the same message must not show TGZ again.
        assertTrue(rule.onAllNodesWithText("1 message en attente").fetchSemanticsNodes().isEmpty())
    }

    /** The Crew and Spot tours (ⓘ) walk through the section chips and the map's controls, not only their last step. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theCrewAndSpotToursStepThroughTheirControls() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("tours@example.org", "secret-123")
        rule.attendre(Tab.Spots.label)
        rule.onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
        // Waiting for the section chip ensures the tour's first anchor exists before help is
        // tapped.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("PotesScreen.section.NEWS")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasTestTag("TogezerTopBar.btn.aide"), useUnmergedTree = true).performClick()
        // The Potes tour must start on the news section chip, not jump to its last step.
        assertEquals("potes_section_news", TooltipState.currentKey)
        TooltipState.stopTour()
        rule.onAllNodesWithText(Tab.Spots.label).onFirst().performClick()
        rule.attendre(ctx.getString(R.string.spots_chercher))
        rule.onNode(hasTestTag("TogezerTopBar.btn.aide"), useUnmergedTree = true).performClick()
        // The Spots tour must list exactly the map controls in this order, ending with
        // DERNIERE_ETAPE.
        assertEquals(listOf("search_destination", "center", "menu_actions", TourScreen.DERNIERE_ETAPE), TooltipState.tourKeys)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theChatButtonOpensTheTchatGZFeed() {
        toucherBoutonFlottant("fab_chat")
        // The chat button opens TchatGZ with no particular conversation, so the requested
        // conversation is MessageContext.None.
        rule.waitUntil(10_000) { OuverturesDemandees.conversation.value == MessageContext.None }
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("TchatGZ.ecran")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theMicButtonOpensTheVoiceNote() {
        toucherBoutonFlottant("fab_voice")
        rule.attendre("Note vocale")
        // Opening the voice note must leave MainActivity.lienDemande at null.
        assertEquals(null, MainActivity.lienDemande.value)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theWandButtonOpensTheSmartPlan() {
        toucherBoutonFlottant("fab_magic")
        rule.attendre(ctx.getString(R.string.smartplan_invite))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun thePulseButtonOpensThePulseFeed() {
        toucherBoutonFlottant("fab_pulse")
        rule.attendre(ctx.getString(R.string.pulse_nouveau_pulse))
    }

    @Test
    fun signedOutLaunchGoesPastSplashAndInvitationPromptToSignIn() {
        // Signed out, the invitation prompt comes first; dismissing it with the later button leads
        // to the sign-in form.
        rule.attendre(ctx.getString(R.string.invitation_installation_titre))
        rule.onNodeWithText(ctx.getString(R.string.invitation_installation_plustard)).performClick()
        rule.attendre(ctx.getString(R.string.forgot_password))
        rule.attendre(ctx.getString(R.string.continue_with_google))
    }

    /** A referral QR code, typed in when the scanner can't read it, is kept for the sign-in like a pasted link. */
    @Test
    fun aReferralCodeFromTheQrScannerIsKeptUntilSignIn() {
        rule.attendre("📷 Scanner QR")
        rule.onNodeWithText("📷 Scanner QR").performClick()
        rule.attendre("Scanne un code de parrainage ou d'invitation")
        // The code is typed in lowercase; the check below expects it upper-cased.
        rule.onNode(hasSetTextAction()).performTextInput("https://app.lienapp.example/join?ref=ab12")
        rule.onNodeWithText("Valider le code").performClick()
        rule.attendre(ctx.getString(R.string.forgot_password))
        // The referral code is kept in the togezer.invitation preferences until sign-in.
        assertEquals("AB12", ctx.getSharedPreferences("togezer.invitation", Context.MODE_PRIVATE).getString("codeParrainageEnAttente", null))
    }

    @Test
    fun signedInLaunchShowsTheTabShell() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("lea@example.org", "secret-123")
        // All three tab labels must show, and the sign-in form must not.
        listOf(Tab.Plans, Tab.Potes, Tab.Spots).forEach { rule.attendre(it.label) }
        assertFalse(rule.screenTexts().contains(ctx.getString(R.string.forgot_password)))
    }

    @Test
    fun anInstallAtTheVersionItReportsWithItsPushTokenIsNotAskedToUpdate() {
        // PushNotificationManager.registerToken reports appVersion 1.5.10 to the server.
        FirebaseFirestore.getInstance().collection("config").document("app")
            .set(mapOf("versionMinimaleAndroid" to "1.5.10"))
        // A minimum equal to the reported version lets startup go on to the invitation prompt.
        rule.attendre(ctx.getString(R.string.invitation_installation_titre))
        assertFalse(rule.screenTexts().contains(ctx.getString(R.string.maj_requise_titre)))
    }

    @Test
    fun outdatedInstallSeesOnlyTheUpdateScreen() {
        FirebaseFirestore.getInstance().collection("config").document("app")
            .set(mapOf("versionMinimaleAndroid" to "99.0"))
        rule.attendre(ctx.getString(R.string.maj_requise_titre))
        // The Compose clock moves 5 s ahead, well past the 1_800 ms splash delay, so a screen that
        // would replace the update screen has time to appear.
        rule.mainClock.advanceTimeBy(5_000)
        val textes = rule.screenTexts()
        assertFalse(textes.contains(ctx.getString(R.string.invitation_installation_titre)))
        // Neither the invitation prompt nor the sign-in form may show behind the update screen.
        assertFalse(textes.contains(ctx.getString(R.string.forgot_password)))
    }
}
