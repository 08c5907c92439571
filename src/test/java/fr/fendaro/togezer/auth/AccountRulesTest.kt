/*
 * Checks account rules below the screens by calling the managers directly. It covers profile sync
 * and identity save, the sign-out sequence's order, the guest gate and its held action, and the
 * per-account caches. Firebase is started through its init provider when no app exists yet.
 * surFond runs suspend code on an IO coroutine while it pumps the main looper, because Task
 * results and main-thread callbacks only arrive when that looper turns. Teardown signs out and
 * puts AuthManager's session back to Unauthenticated, so a Guest or Authenticated session never
 * carries over to the next test.
 */
package fr.fendaro.togezer.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.user.UserRepository
import fr.fendaro.togezer.ui.components.GuestGateController
import fr.fendaro.togezer.ui.components.GuestGateReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The rules under sign-in and the account: profile sync and write, sign-out order, guest gate, error paths. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val users get() = FirebaseFirestore.getInstance().collection("users")

    /** FirebaseApp starts with the process, through Firebase's provider, as on the phone. */
    @Before
    fun debut() {
        // Skipped when an app already exists, so the provider only runs when Firebase has not
        // started in this process.
        if (FirebaseApp.getApps(ctx).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "fr.fendaro.togezer.firebaseinitprovider")
        }
    }

    @After
    fun fin() {
        FirebaseAuth.getInstance().signOut()
        // The session is reset directly as well as through signOut, so the next test starts
        // Unauthenticated whatever this one set.
        AuthManager._session.value = AuthSession.Unauthenticated
    }

    /** Runs [bloc] off the main thread while the main looper turns, as the app's coroutines do. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun surFond(bloc: suspend () -> Unit) {
        // Runs on IO so that blocking .result reads inside the block never hold the main thread
        // that must deliver those results.
        val job = GlobalScope.async(Dispatchers.IO) { bloc() }
        // Idles the main looper every 5 ms until the job is done. Without it, work posted to the
        // main thread would never run and the job would never complete.
        while (!job.isCompleted) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
        // await rethrows any failed assertion from the block on the test thread, where JUnit
        // reports it.
        runBlocking { job.await() }
    }

    private fun compte(email: String, nom: String? = null): FirebaseUser {
        // .result reads the Task without waiting, so it relies on the Task having completed. Every
        // account here shares one password.
        val u = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-123").result.user!!
        if (nom != null) u.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(nom).build())
        return u
    }

    @Test
    fun syncProfileRebuildsAHalfWrittenProfileAndOnlyTouchesAHealthyOne() = surFond {
        val u = compte("ana@example.org", "Ana Maria Lopez")
        users.document(u.uid).set(mapOf("points" to 40L, "firstName" to ""))
        // The seed keeps points at 40 and leaves firstName empty. Sync must fill email and names
        // from the auth display name: "Ana Maria Lopez" splits at its first space into "Ana" and
        // "Maria Lopez", and points stay 40.
        UserProfileManager.syncProfile(u)
        val doc = users.document(u.uid).get().result
        assertEquals("ana@example.org", doc.getString("email"))
        assertEquals("Ana", doc.getString("firstName"))
        assertEquals("Maria Lopez", doc.getString("lastName"))
        assertEquals(40L, doc.getLong("points"))

        // Once the profile has a first name, a second sync with other names leaves "Anita"
        // untouched.
        users.document(u.uid).update(mapOf("firstName" to "Anita"))
        UserProfileManager.syncProfile(u, "Autre", "Nom")
        assertEquals("Anita", users.document(u.uid).get().result.getString("firstName"))
    }

    @Test
    fun saveIdentityReportsAMissingProfileAndSkipsAnUntouchedPhone() = surFond {
        // nanoTime makes a uid with no profile document. The phone equals phoneAvant, so no phone
        // change is tried and refusTelephone stays null, while the identity write fails and the
        // result is not ok.
        val r = UserRepository().saveIdentity("sans-document-${System.nanoTime()}", "Zoé", "Blanc", "+33600000000", phoneAvant = "+33600000000")
        assertFalse(r.identiteOk)
        assertNull(r.refusTelephone)
        assertFalse(r.ok)
    }

    @Test
    fun signOutClearsAccountThenSessionThenRunsTheEnd() = surFond {
        compte("sortie.regle@example.org")
        val prefs = ctx.getSharedPreferences("togezer_prefs", Context.MODE_PRIVATE)
        // The guest choice key is set first, so the sequence can be seen removing it.
        prefs.edit().putBoolean("togezer.guestChoiceKey", true).apply()
        val vus = mutableListOf<String>()
        // The end callback records, as it runs, whether the Firebase user, the session and the
        // guest key are already cleared. The single entry "fin:true:Unauthenticated:false" shows
        // all three happened before it, and that it ran once.
        SignOutSequence(prefs, ctx) {
            vus += "fin:${FirebaseAuth.getInstance().currentUser == null}:${AuthManager.session.value}:${prefs.contains("togezer.guestChoiceKey")}"
        }.run()
        assertEquals(listOf("fin:true:${AuthSession.Unauthenticated}:false"), vus)
    }

    @Test
    fun theGuestGateHoldsOnlyTheLatestActionOfAGuestAndRunsAMembersAtOnce() {
        val gate = GuestGateController()
        var lances = ""
        AuthManager._session.value = AuthSession.Unauthenticated
        // While Unauthenticated the action runs at once and no gate reason is shown.
        gate.require(GuestGateReason.Share) { lances += "a" }
        assertEquals("a", lances)
        assertNull(gate.visibleReason)

        AuthManager._session.value = AuthSession.Guest
        // As a guest neither action runs. The second require replaces the first, so the visible
        // reason is Engage and the held action appends "c", not "b".
        gate.require(GuestGateReason.Share) { lances += "b" }
        gate.require(GuestGateReason.Engage) { lances += "c" }
        assertEquals("a", lances)
        assertSame(GuestGateReason.Engage, gate.visibleReason)
        gate.pendingAction!!()
        assertEquals("ac", lances)
    }

    @Test
    fun aGuestsHeldActionReplaysAfterSignUpButNotAfterAFailedSignIn() {
        var rejouee = 0
        surFond {
            compte("deja@example.org")
            FirebaseAuth.getInstance().signOut()
            AuthManager.setPendingGuestAction { rejouee++ }
            // A wrong password and a taken e-mail each fail with the matching Firebase exception.
            // After the looper idles, the held action still has not run.
            val faux = AuthManager.signInWithEmail("deja@example.org", "mauvais-1")
            assertTrue(faux.exceptionOrNull() is FirebaseAuthInvalidCredentialsException)
            val double = AuthManager.createAccountWithEmail("deja@example.org", "secret-123", "", "")
            assertTrue(double.exceptionOrNull() is FirebaseAuthUserCollisionException)
        }
        ShadowLooper.idleMainLooper()
        assertEquals(0, rejouee)
        surFond {
            // A successful sign-up returns a user whose display name is the given first name.
            // After the looper turns, the session is Authenticated and the held action has
            // replayed exactly once.
            val ok = AuthManager.createAccountWithEmail("nouveau.invite@example.org", "secret-123", "Nina", "")
            assertEquals("Nina", ok.getOrThrow().displayName)
        }
        ShadowLooper.idleMainLooper()
        assertTrue(AuthManager.session.value is AuthSession.Authenticated)
        assertEquals(1, rejouee)
    }

    @Test
    fun accountCachesEmptyWhenTheAccountChangesNotWhenItStays() {
        val selections = fr.fendaro.togezer.features.invite.SelectionsEnCours.parContexte
        // "bande" is put in the shared selection map so the test can watch when it is removed.
        selections["bande"] = emptyList()
        val u = compte("caches@example.org")
        ShadowLooper.idleMainLooper()
        // From no account there is nothing to forget: what was asked before sign-in stays.
        assertTrue(selections.containsKey("bande"))
        // Signing in again as the same uid is no change of account, so the entry stays; only the
        // sign-out that follows clears it.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("caches@example.org", "secret-123")
        ShadowLooper.idleMainLooper()
        assertEquals(u.uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertTrue(selections.containsKey("bande"))
        FirebaseAuth.getInstance().signOut()
        ShadowLooper.idleMainLooper()
        assertFalse(selections.containsKey("bande"))
    }
}
