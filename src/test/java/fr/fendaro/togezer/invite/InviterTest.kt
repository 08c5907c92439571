/*
 * Covers inviting and becoming findable from inside the app: a band's invite picker, the referral
 * link and adding a phone number through to SMS verification. Before any test, the backend stub is
 * started once for the whole class and its address is published as the "togezer.backend" system
 * property. The band tests share one setup helper: it signs in, writes the band « Les Ours » to
 * Firestore and opens the picker from the band menu. The results are read from the stub's stored
 * invitations, sent messages and accounts, or from Firestore.
 */
package fr.fendaro.togezer.invite

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToNodeAction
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
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.data.trouvable.Demandes
import fr.fendaro.togezer.features.config.DeepLink
import fr.fendaro.togezer.features.config.DeepLinkRouter
import fr.fendaro.togezer.features.invite.ReferralScreen
import fr.fendaro.togezer.spots.attendre
import fr.fendaro.togezer.spots.connecter
import fr.fendaro.togezer.spots.toucher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStub
import stubs.contacts.CarnetAppareil
import stubs.driver.ToastHorsDuFil
import stubs.driver.launcherRule

/** Inviter et se rendre trouvable, par l'app : le sélecteur d'une bande, le lien de parrainage, l'ajout de son numéro. */
@RunWith(RobolectricTestRunner::class)
class InviterTest {

    @get:Rule val rule = launcherRule()

    companion object {
        // Runs before any rule launches the app, so the app sees the stub's address from its first
        // request.
        @JvmStatic @BeforeClass fun backend() { System.setProperty("togezer.backend", BackendStub.start()) }
    }

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Polls the unmerged tree for up to 10 s until at least one node carries the tag. It does not
     * click anything.
     */
    private fun AndroidComposeTestRule<*, *>.attendreTag(tag: String) =
        waitUntil(10_000) { onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @After fun fin() {
        OuverturesDemandees.invitationsOuvertes()
        FirebaseAuth.getInstance().signOut()
    }

    /** Signs [email] in, gives it the band « Les Ours » ([bande]) and opens the recipient picker from the band's « Inviter ». */
    private fun ouvrirSelecteurDeBande(email: String, bande: String) {
        // The band has a single member, who is also its owner, so the invite action appears in its
        // menu.
        val uid = rule.connecter(email)
        db.collection("groups").document(bande).set(mapOf("name" to "Les Ours", "emoji" to "🐻", "memberUIDs" to listOf(uid),
            "membersCount" to 1, "ownerUID" to uid))
        // The tab label may appear on more than one node, so the first one is clicked.
        rule.onAllNodesWithText(Tab.Potes.label).onFirst().performClick()
        rule.attendreTag("PotesScreen.list")
        rule.onNodeWithTag("PotesScreen.section.GROUPES").performClick()
        rule.attendre("Les Ours")
        rule.onNodeWithTag("PotesScreen.btn.bandMenu").performScrollTo().performClick()
        rule.toucher(ctx.getString(R.string.bande_menu_inviter))
        rule.attendreTag("SelecteurDestinataires.tf.recherche")
    }

    @Test
    fun aBandsInviteOpensThePickerAndPickingAnAccountInvitesIt() {
        // Installs the stub address book and grants contacts permission, so the picker can list
        // device contacts next to accounts.
        CarnetAppareil.installer()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // An account in the stub whose name matches the search typed below, so its row is tagged
        // with "uid:zach-uid".
        BackendStub.donnees.comptes["zach-uid"] = JSONObject(mapOf("uid" to "zach-uid", "nom" to "Zacharie Vogel"))
        ouvrirSelecteurDeBande("inviter-bande@example.org", "bande-ours")
        // Another person of the same name already waits: the new invitation doesn't replace theirs.
        db.collection("groups").document("bande-ours").update("pendingInvites",
            listOf(mapOf("contactName" to "Zacharie Vogel", "recipientUID" to "zach-homonyme", "token" to "t0")))
        rule.onNodeWithTag("SelecteurDestinataires.tf.recherche").performTextInput("Zacharie")
        rule.attendreTag("SelecteurDestinataires.row.uid:zach-uid")
        rule.onNodeWithTag("SelecteurDestinataires.row.uid:zach-uid").performClick()
        rule.onNodeWithTag("SelecteurDestinataires.btn.inviter").performClick()
        rule.attendreTag("SelecteurDestinataires.lbl.bilan")
        // single() fails if there is no invitation for this recipient, or more than one.
        val invitation = BackendStub.donnees.invitations.values.single { it.optString("recipientUID") == "zach-uid" }
        assertEquals("bande-ours", invitation.optString("contextId"))
        // Polls until the band's pending list holds exactly the two recipients: the new one added
        // and the earlier namesake kept. A missing or non-list field reads as empty, so the wait
        // goes on.
        rule.waitUntil(10_000) {
            val attente = runBlocking { db.collection("groups").document("bande-ours").get().await().get("pendingInvites") } as? List<*>
            attente.orEmpty().map { (it as Map<*, *>)["recipientUID"] }.toSet() == setOf("zach-uid", "zach-homonyme")
        }
    }

    /** The picker's « Es-tu trouvable ? » is the general entry to being findable. */
    @Test
    @Config(qualifiers = "w320dp-h470dp") // its number field in a dialog never lets Compose idle at the phone size under Robolectric
    fun thePickersFindableEntryOpensBeingFindable() {
        ouvrirSelecteurDeBande("trouvable@example.org", "bande-trouvable")
        rule.toucher(ctx.getString(R.string.selecteur_togezer_es_tu_trouvable))
        rule.attendreTag("SeRendreTrouvable.section")
    }

    @Test
    fun theReferralScreenSharesALinkThatOpensTheAppAsAReferral() {
        val uid = rule.connecter("parrain@example.org")
        // The code is written and awaited before the screen is shown, so the first read already
        // finds it.
        runBlocking { db.collection("users").document(uid).set(mapOf("referralCode" to "OURS2024")).await() }
        // Replaces the activity's content with the referral screen alone, given an empty lambda.
        rule.activityRule.scenario.onActivity { it.setContent { ReferralScreen {} } }
        rule.attendre("OURS2024")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("SMS"))
        rule.toucher("SMS")
        var partage: Intent? = null
        // The SMS share starts a chooser. The real share intent, which carries the text, sits
        // inside it as EXTRA_INTENT.
        rule.activityRule.scenario.onActivity { partage = shadowOf(it).nextStartedActivity }
        @Suppress("DEPRECATION")
        val texte = (partage!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The first http or https link in the shared text must parse back into a referral join
        // carrying the same code.
        val lien = Regex("https?://\\S+").find(texte)!!.value
        assertEquals(DeepLink.JoinReferral("OURS2024"), DeepLinkRouter.parse(Uri.parse(lien)))
    }

    /** « Ajouter mon numéro » leads through the number, then the SMS code, to a verified number. */
    @Test
    // The number and code dialogs never let Compose idle at the phone size under Robolectric; their toasts come after a network call.
    @Config(qualifiers = "w320dp-h470dp", shadows = [ToastHorsDuFil::class])
    fun addingMyNumberFromThePhoneRequestSavesThenVerifiesIt() {
        // One request a session: an earlier test of this process may have had it.
        Demandes::class.java.getDeclaredField("afficheeCetteSession").apply { isAccessible = true }.setBoolean(Demandes, false)
        val uid = rule.connecter("numero@example.org")
        // A pending invitation from Max to this user. Its token matches the inbox item below, so
        // accepting that item refers to it.
        BackendStub.donnees.invitations["tok-tel"] = JSONObject(mapOf(
            "token" to "tok-tel", "inviterUID" to "max-uid", "inviterName" to "Max", "recipientUID" to uid, "status" to "pending",
        ))
        // The inbox document id "inv-tel" becomes part of the accept button's tag.
        db.collection("users").document(uid).collection("inbox").document("inv-tel").set(mapOf(
            "type" to "invite_received", "title" to "Invitation", "body" to "Max t'invite", "fromName" to "Max",
            "actionable" to true, "token" to "tok-tel", "inviterName" to "Max", "createdAt" to Timestamp.now(), "updatedAt" to Timestamp.now(),
        ))
        // Opens the invitations screen directly through the shared openings object.
        OuverturesDemandees.ouvrirInvitations()
        rule.attendreTag("InvitationRecueBoutons.btn.accept.inv-tel")
        rule.onNodeWithTag("InvitationRecueBoutons.btn.accept.inv-tel").performClick()
        rule.toucher(ctx.getString(R.string.demande_tel_action))
        rule.attendreTag("TelephoneDialogs.numero")
        // The number is typed in a spaced French national format.
        rule.onNodeWithTag("TelephoneDialogs.numero").performTextInput("06 39 98 12 34")
        rule.toucher(ctx.getString(R.string.trouvable_ajouter))
        rule.attendre(ctx.getString(R.string.tel_proposer_verif))
        rule.onNodeWithText(ctx.getString(R.string.tel_verifier)).performClick()
        rule.attendreTag("TelephoneDialogs.code")
        // Reads the last code the stub sent by SMS, so the test never needs to know how codes are
        // made.
        val code = BackendStub.donnees.envois.last { it.optString("canal") == "sms" }.getString("code")
        rule.onNodeWithTag("TelephoneDialogs.code").performTextInput(code)
        rule.onNodeWithText(ctx.getString(R.string.tel_verifier)).performClick()
        // Verification is proven by the stub account's phoneVerified flag, not by the screen.
        rule.waitUntil(10_000) { BackendStub.donnees.comptes[uid]?.optBoolean("phoneVerified") == true }
    }
}
