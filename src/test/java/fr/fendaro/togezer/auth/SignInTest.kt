/*
 * Drives the sign-in screen end to end. Each test first taps past the first-launch invitation
 * prompt with ecranDeConnexion, then fills fields by their labels and taps buttons by their texts.
 * It waits for the Potes tab label as proof that it reached the tab shell. The file-level helpers
 * attendre, touche and saisir wait up to ten seconds, scroll when the node allows it, and settle
 * after clicks. Phone sign-in reads the six-digit code from the logged SMS line, and Firestore
 * documents are read with .result once the screens have settled.
 */
package fr.fendaro.togezer.auth

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.Tab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.driver.launcherRule
import stubs.driver.screenTexts

/** The sign-in screen as the app shows it once past the first-launch invitation prompt. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @get:Rule val rule = launcherRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @After
    fun fin() = FirebaseAuth.getInstance().signOut()

    @Test
    fun creatingAnAccountByEmailLandsInTheTabShellWithItsProfileWritten() {
        ecranDeConnexion()
        rule.touche(ctx.getString(R.string.auth_creer_un_compte))
        rule.saisir(ctx.getString(R.string.auth_prenom), "Inès")
        rule.saisir(ctx.getString(R.string.auth_nom), "Martin")
        rule.saisir(ctx.getString(R.string.auth_email), "ines@example.org")
        rule.saisir(ctx.getString(R.string.password), "secret-123")
        // The form's submit button carries the same text as the guest gate's create-account
        // button.
        rule.touche(ctx.getString(R.string.guest_gate_creer_mon_compte))
        // Reaching the tab shell means the account exists. Its display name joins first and last
        // name, and the profile holds the e-mail and the last name.
        rule.attendre(Tab.Potes.label)
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("Inès Martin", user.displayName)
        val doc = FirebaseFirestore.getInstance().collection("users").document(user.uid).get().result
        assertEquals("ines@example.org", doc.getString("email"))
        assertEquals("Martin", doc.getString("lastName"))
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndAResetShowsTheNeutralMessage() {
        // The account is created and then signed out, so the screen starts signed out with a known
        // password.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("noe@example.org", "secret-123")
        FirebaseAuth.getInstance().signOut()
        ecranDeConnexion()
        rule.saisir(ctx.getString(R.string.auth_email), "noe@example.org")
        rule.saisir(ctx.getString(R.string.password), "mauvais-1")
        rule.touche(ctx.getString(R.string.auth_se_connecter))
        // The error shows the auth exception's message as is, and no user is signed in afterwards.
        rule.attendre("The password is invalid or the user does not have a password.")
        assertTrue(FirebaseAuth.getInstance().currentUser == null)
        // The reset ends on the link-sent message rather than on an error.
        rule.touche(ctx.getString(R.string.forgot_password))
        rule.attendre(ctx.getString(R.string.auth_lien_envoye_si_compte))
    }

    @Test
    fun phoneSignInWithTheCodeFromTheSmsKeepsTheProfileOnTheNextSignIn() {
        ecranDeConnexion()
        parTelephone()
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("+33612345678", user.phoneNumber)
        // An account without e-mail: the next sign-in keeps the names written since.
        val profil = FirebaseFirestore.getInstance().collection("users").document(user.uid)
        // Names are written after the first sign-in, and updatedAt is kept to detect the next
        // write to the profile.
        profil.update(mapOf("firstName" to "Zoé", "lastName" to "Blanc"))
        val ecrit = profil.get().result.getTimestamp("updatedAt")
        FirebaseAuth.getInstance().signOut()
        // The forgot-password text showing means the app is back on the sign-in screen after
        // sign-out.
        rule.attendre(ctx.getString(R.string.forgot_password))
        parTelephone()
        // The second sign-in writes the profile again and changes updatedAt. The names written
        // before must survive that write.
        rule.waitUntil(10_000) { profil.get().result.getTimestamp("updatedAt") != ecrit }
        assertEquals(listOf("Zoé", "Blanc"), profil.get().result.let { listOf(it.getString("firstName"), it.getString("lastName")) })
    }

    private fun parTelephone() {
        rule.saisir(ctx.getString(R.string.auth_telephone), "+33612345678")
        rule.touche(ctx.getString(R.string.auth_recevoir_code_sms))
        rule.attendre(ctx.getString(R.string.auth_code_recu_sms))
        // The last logged SMS for this number holds the code. The regex takes the six digits that
        // sit between ": " and a space.
        val sms = ShadowLog.getLogsForTag("FirebaseAuthStandIn").last { "SMS to +33612345678" in it.msg }.msg
        rule.saisir(ctx.getString(R.string.auth_code_recu_sms), Regex(": (\\d{6}) ").find(sms)!!.groupValues[1])
        rule.touche(ctx.getString(R.string.auth_valider_code))
        rule.attendre(Tab.Potes.label)
    }

    @Test
    fun googleSignInGoesThroughTheProviderAndWritesTheProfile() {
        ecranDeConnexion()
        rule.touche(ctx.getString(R.string.continue_with_google))
        rule.attendre(Tab.Potes.label)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The profile document records the uid of the user signed in through Google, showing that
        // sign-in wrote it.
        assertEquals(uid, FirebaseFirestore.getInstance().collection("users").document(uid).get().result.getString("uid"))
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // the sign-up form over the app is a dialog with text fields: wider, Compose never idles under Robolectric
    fun aGuestMeetsTheGateOnAnAccountOnlyActionAndLandsOnItAfterSigningUp() {
        ecranDeConnexion()
        rule.touche(ctx.getString(R.string.guest_chemin_invite))
        rule.attendre(Tab.Potes.label)
        // The profile button is found through an explicit matcher on the TestTag semantics
        // property.
        rule.onNode(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.TestTag, "Barre.btn.profil"))
            .performClick()
        rule.attendre(ctx.getString(R.string.guest_gate_cree_ton_compte))
        // The gate's title shows and the profile's title does not, so the gate stands in front of
        // the account-only action.
        assertTrue(ctx.getString(R.string.profile_votre_profil) !in rule.screenTexts())
        // The gate's button opens the sign-up form.
        rule.touche(ctx.getString(R.string.guest_gate_creer_mon_compte))
        rule.attendre(ctx.getString(R.string.auth_prenom))
        rule.saisir(ctx.getString(R.string.auth_email), "invitee@example.org")
        rule.saisir(ctx.getString(R.string.password), "secret-123")
        // The same button text submits the form. After sign-up, the held action opens the profile.
        rule.touche(ctx.getString(R.string.guest_gate_creer_mon_compte))
        rule.attendre(ctx.getString(R.string.profile_votre_profil))
    }

    private fun ecranDeConnexion() {
        // Waits for the prompt's later button, which only appears once launch has settled, before
        // tapping it.
        rule.attendre(ctx.getString(R.string.invitation_installation_plustard))
        rule.touche(ctx.getString(R.string.invitation_installation_plustard))
        rule.attendre(ctx.getString(R.string.forgot_password))
    }
}

/**
 * Waits up to 10 s for any node, merged or not, that shows the text; otherwise the wait times out
 * and fails the test.
 */
internal fun AndroidComposeTestRule<*, *>.attendre(texte: String) =
    waitUntil(10_000) { onAllNodes(hasText(texte), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Clicks the first node with the text. Scrolling is tried, and its failure ignored, for nodes
 * outside any scrollable parent.
 */
internal fun AndroidComposeTestRule<*, *>.touche(texte: String) {
    val n = onAllNodes(hasText(texte), useUnmergedTree = true).onFirst()
    runCatching { n.performScrollTo() }
    n.performClick()
    // Lets the click's recompositions and effects settle before the next step acts.
    waitForIdle()
}

internal fun AndroidComposeTestRule<*, *>.saisir(libelle: String, valeur: String) {
    // Matching the label together with the set-text action never picks a title or button with the
    // same text. Replacement clears any text already in the field.
    val n = onAllNodes(hasSetTextAction() and hasText(libelle)).onFirst()
    runCatching { n.performScrollTo() }
    n.performTextReplacement(valeur)
}
