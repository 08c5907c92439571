/*
 * Runs the app under Robolectric and checks what happens when it is opened from outside: view
 * intents carrying links, and taps on notifications posted by TogezerFirebaseMessagingService.
 * Each test hands an intent to the running activity through livrer. It then asserts either on the
 * pending values kept by InvitationParLien, RejoindreBandeParLien and OuverturesDemandees, or on
 * text appearing in the Compose tree. Signed-in tests create a Firebase user and wait for the
 * Spots tab label before sending links. fin clears state that outlives one test: the session,
 * pending openings, the trip and cdc documents and the push flag.
 */
package fr.fendaro.togezer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import fr.fendaro.togezer.data.bandes.LienBande
import fr.fendaro.togezer.data.bandes.RejoindreBandeParLien
import fr.fendaro.togezer.data.invite.InvitationParLien
import fr.fendaro.togezer.data.invite.LienInvitation
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.push.TogezerFirebaseMessagingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import fr.fendaro.togezer.core.FeatureFlags
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.driver.deliverIntent
import stubs.driver.launcherRule

/** What opens the app on something: a link, a push notification. */
@RunWith(RobolectricTestRunner::class)
class OpeningTest {

    /**
     * The rule supplies both the activity scenario used by livrer and the Compose query and wait
     * calls used throughout.
     */
    @get:Rule val rule = launcherRule()

    /**
     * A getter, so every access reads the current application context.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * onActivity runs the block on the main thread with the current activity instance, which is
     * passed to deliverIntent along with the intent.
     */
    private fun livrer(intent: Intent) = rule.activityRule.scenario.onActivity { deliverIntent(it, intent) }

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        OuverturesDemandees.oublier()
        FirebaseFirestore.getInstance().collection("trips").document("trip-push").delete()
        FirebaseFirestore.getInstance().collection("cdcs").document("cdc-lien").delete()
        // Restoring the flag's default keeps the kill switch turned off in one test from silencing
        // pushes in later ones.
        FeatureFlags.reset(ctx, FeatureFlags.Flag.PUSH_NOTIFICATIONS)
    }

    @Test
    fun withThePushKillSwitchOffAPushShowsNoNotification() {
        // With the flag off, the service must post nothing even for a complete general message.
        FeatureFlags.set(ctx, FeatureFlags.Flag.PUSH_NOTIFICATIONS, false)
        Robolectric.setupService(TogezerFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("togezer@push").setData(mapOf("type" to "general", "title" to "Coucou", "body" to "Ta bande t'attend")).build()
        )
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun invitationAndBandLinksAreKeptUntilTheyCanBeUsed() {
        // The join link's token query parameter is read back as the pending invitation token.
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.lienapp.example/join?token=Ab12Cd34Ef")))
        assertEquals("Ab12Cd34Ef", InvitationParLien.jetonEnAttente(ctx))
        // The band path's last segment becomes the pending band code.
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse("https://lienapp.example/bande/ABCDEFGHJKMN")))
        assertEquals("ABCDEFGHJKMN", RejoindreBandeParLien.codeEnAttente(ctx))
        // The links the app itself shares open it too.
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse(LienBande.lien("BCDEFGHJKMNP"))))
        // A link built by LienBande.lien must parse to the same code, so shared links and opened
        // links stay in step.
        assertEquals("BCDEFGHJKMNP", RejoindreBandeParLien.codeEnAttente(ctx))
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse(LienInvitation.lien("Zy98Xw76Vu"))))
        // The same round trip for invitation links built by LienInvitation.lien.
        assertEquals("Zy98Xw76Vu", InvitationParLien.jetonEnAttente(ctx))
    }

    @Test
    fun anEventLinkOpenedSignedOutIsStillOpenAfterSignIn() {
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse("togezer://event/ev-avant-connexion")))
        // Signed out, the event id is held in OuverturesDemandees.evenement.
        assertEquals("ev-avant-connexion", OuverturesDemandees.evenement.value)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("avant-connexion@example.org", "secret-123")
        // The Spots label appearing marks the signed-in shell; the pending id must survive that
        // switch.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(Tab.Spots.label)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("ev-avant-connexion", OuverturesDemandees.evenement.value)
    }

    @Test
    fun aPushedInvitationOpensTheInvitationsWhenTapped() {
        Robolectric.setupService(TogezerFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("togezer@push")
                .setData(mapOf("type" to "invite_received", "title" to "Invitation", "body" to "Léa t'invite"))
                .build()
        )
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // single() also fails the test unless exactly one notification was posted.
        val notification = shadowOf(nm).allNotifications.single()
        // savedIntent is the intent inside the notification's PendingIntent, so sending it replays
        // the tap.
        livrer(shadowOf(notification.contentIntent).savedIntent)
        // The tap must leave the invitations opening requested.
        assertTrue(OuverturesDemandees.invitations.value)
    }

    /**
     * Creating the user signs it in; the wait returns once the tab shell shows the Spots label, or
     * fails after 10 s.
     */
    private fun connecte(email: String) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-123")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(Tab.Spots.label)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Substring matching on the unmerged tree finds a title even inside a longer or merged text
     * node.
     */
    private fun attendre(texte: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(texte, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aTappedTripPushOpensTheTripItNames() {
        connecte("voyage-push@example.org")
        // The trip is written after sign-in; its title is what the pushed tripId must lead to.
        FirebaseFirestore.getInstance().collection("trips").document("trip-push").set(mapOf("title" to "Week-end à Annecy", "destination" to "Annecy"))
        Robolectric.setupService(TogezerFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("togezer@push").setData(mapOf("type" to "trip", "tripId" to "trip-push", "title" to "Voyage", "body" to "Léa a ajouté une étape")).build()
        )
        val notification = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        livrer(shadowOf(notification.contentIntent).savedIntent)
        attendre("Week-end à Annecy")
        // Once the trip shows, MainActivity.lienDemande must hold null.
        assertEquals(null, MainActivity.lienDemande.value)
    }

    @Test
    fun theCoupDeCoeurHappeningPulseAndReferralLinksOpenTheirScreens() {
        connecte("liens-spot@example.org")
        FirebaseFirestore.getInstance().collection("cdcs").document("cdc-lien")
            .set(mapOf("title" to "Glacier du quai", "visibility" to "everyone", "createdAt" to Timestamp.now()))
        // The cdc document is written before the link is sent, so the screen has a title to show.
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse("togezer://cdc/cdc-lien")))
        attendre("Glacier du quai")
        // The replay link that a happening's Instax print carries opens that happening.
        FirebaseFirestore.getInstance().collection("happenings").document("hap-lien")
            .set(mapOf("title" to "Pique-nique du canal", "status" to "open", "date" to Timestamp.now()))
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse("togezer://happening/hap-lien")))
        attendre("Pique-nique du canal")
        // The pulse link needs no document; the test waits only for the pulse screen's new-pulse
        // label.
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse("togezer://pulse/bande-1")))
        attendre(ctx.getString(R.string.pulse_nouveau_pulse))
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse("togezer://referral")))
        attendre(ctx.getString(R.string.referral_title))
        // After four links in a row, MainActivity.lienDemande must hold null.
        assertEquals(null, MainActivity.lienDemande.value)
    }

    /** A trip or happening link whose id names nothing says so, as an unknown event link does. */
    @Test
    fun tripAndHappeningLinksToNothingSaySo() {
        connecte("liens-inconnus@example.org")
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse("togezer://trip/aucune")))
        // An id with no document must show the not-found text rather than an empty screen.
        attendre(ctx.getString(R.string.trip_introuvable))
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse("togezer://happening/aucun")))
        attendre(ctx.getString(R.string.happening_introuvable))
    }

    @Test
    fun thePotesAndProfileLinksOpenTheirScreensInTheShell() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ouvertures@example.org", "secret-123")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(Tab.Spots.label)).fetchSemanticsNodes().isNotEmpty() }
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse("togezer://potes")))
        // Combining the label with isSelected checks that the Potes tab became the current tab,
        // not only that it exists.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(Tab.Potes.label) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        livrer(Intent(Intent.ACTION_VIEW, Uri.parse("togezer://profile")))
        // The profile link must show the profile title inside the shell.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(ctx.getString(R.string.profile_votre_profil))).fetchSemanticsNodes().isNotEmpty() }
    }
}
