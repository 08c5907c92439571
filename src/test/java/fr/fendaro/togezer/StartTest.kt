package fr.fendaro.togezer

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.driver.launcherRule
import stubs.driver.screenTexts

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    private fun AndroidComposeTestRule<*, *>.attendre(texte: String) =
        waitUntil(10_000) { onAllNodes(hasText(texte), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.getInstance().collection("config").document("app").delete()
    }

    @Test
    fun signedOutLaunchGoesPastSplashAndInvitationPromptToSignIn() {
        rule.attendre(ctx.getString(R.string.invitation_installation_titre))
        rule.onNodeWithText(ctx.getString(R.string.invitation_installation_plustard)).performClick()
        rule.attendre(ctx.getString(R.string.forgot_password))
        rule.attendre(ctx.getString(R.string.continue_with_google))
    }

    @Test
    fun signedInLaunchShowsTheTabShell() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("lea@example.org", "secret-123")
        listOf(Tab.Plans, Tab.Potes, Tab.Spots).forEach { rule.attendre(it.label) }
        assertFalse(rule.screenTexts().contains(ctx.getString(R.string.forgot_password)))
    }

    @Test
    fun anInstallAtTheVersionItReportsWithItsPushTokenIsNotAskedToUpdate() {
        // PushNotificationManager.registerToken reports appVersion 1.5.10 to the server.
        FirebaseFirestore.getInstance().collection("config").document("app")
            .set(mapOf("versionMinimaleAndroid" to "1.5.10"))
        rule.attendre(ctx.getString(R.string.invitation_installation_titre))
        assertFalse(rule.screenTexts().contains(ctx.getString(R.string.maj_requise_titre)))
    }

    @Test
    fun outdatedInstallSeesOnlyTheUpdateScreen() {
        FirebaseFirestore.getInstance().collection("config").document("app")
            .set(mapOf("versionMinimaleAndroid" to "99.0"))
        rule.attendre(ctx.getString(R.string.maj_requise_titre))
        rule.mainClock.advanceTimeBy(5_000)
        val textes = rule.screenTexts()
        assertFalse(textes.contains(ctx.getString(R.string.invitation_installation_titre)))
        assertFalse(textes.contains(ctx.getString(R.string.forgot_password)))
    }
}
