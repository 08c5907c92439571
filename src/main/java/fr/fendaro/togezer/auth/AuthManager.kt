/*
 * Holds one app-wide session state over Firebase Auth and updates it from both sides. init reads
 * the stored user or guest choice, then follows Firebase's auth listener. Every sign-in method
 * runs through connecter, which on success clears the guest flag, sets the session to
 * Authenticated, refreshes quotas and replays any action a guest set aside. init must run before
 * any call that touches prefs, because prefs is lateinit.
 */
package fr.fendaro.togezer.auth

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.UserProfileChangeRequest
import fr.fendaro.togezer.i18n.LanguePreference.activite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Session de l'app au-dessus de Firebase Auth : connexion (email + mot de passe, Google, Apple,
 * téléphone), mode invité, déconnexion, jeton d'identité pour le backend.
 */
object AuthManager {

    /** Choix « continuer en invité », oublié à la déconnexion (voir [SignOutSequence]). */
    private const val CLE_INVITE = "togezer.guestChoiceKey"

    /**
     * Looked up on each access rather than stored in a field.
     */
    internal val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    /**
     * Stays at Loading until init sets the real state.
     */
    internal val _session = MutableStateFlow<AuthSession>(AuthSession.Loading)
    val session: StateFlow<AuthSession> = _session

    private lateinit var prefs: SharedPreferences
    /**
     * SupervisorJob keeps one failed quota refresh from cancelling later launches on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Action d'un invité mise de côté, rejouée une fois le compte créé. */
    private var pendingGuestAction: (() -> Unit)? = null

    /** Un invité a demandé un compte : son app reste ouverte sous l'inscription, pour y rejouer son action. */
    var inscriptionDemandee = false
        private set

    val currentUser: FirebaseUser? get() = auth.currentUser

    fun init(context: Context) {
        // Uses the application context, so the stored preferences do not hold on to an activity.
        prefs = context.applicationContext.getSharedPreferences("togezer_prefs", Context.MODE_PRIVATE)
        CachesDeCompte.installer(auth)
        val user = auth.currentUser
        // An existing Firebase user takes priority over the stored guest choice; with neither, the
        // session is Unauthenticated.
        _session.value = when {
            user != null -> AuthSession.Authenticated(user)
            prefs.getBoolean(CLE_INVITE, false) -> AuthSession.Guest
            else -> AuthSession.Unauthenticated
        }
        // Une session reprise au lancement rafraîchit ses quotas comme une connexion.
        if (user != null) scope.launch { InitQuotaRefresh().run() }
        // La session suit ensuite Firebase : une connexion ou une déconnexion venue d'ailleurs s'y reflète.
        auth.addAuthStateListener { fa ->
            val u = fa.currentUser
            // Guest survives an auth change without a user only if it was already the session. For
            // example, a listener call with no user during guest mode keeps Guest instead of
            // switching to Unauthenticated.
            _session.value = when {
                u != null -> AuthSession.Authenticated(u)
                _session.value is AuthSession.Guest -> AuthSession.Guest
                else -> AuthSession.Unauthenticated
            }
        }
    }

    fun isGuest(): Boolean = _session.value is AuthSession.Guest

    /** Jeton d'identité Firebase (en cache si valide), ou null sans utilisateur. */
    suspend fun currentIdToken(): String? = try {
        // Passing false reuses the cached token instead of forcing a refresh; any failure returns
        // null, the same as having no user.
        auth.currentUser?.getIdToken(false)?.await()?.token
    } catch (e: Exception) {
        null
    }

    fun continueAsGuest() {
        // Clearing the signup request closes the signup dialog shown over the guest app.
        inscriptionDemandee = false
        prefs.edit().putBoolean(CLE_INVITE, true).apply()
        _session.value = AuthSession.Guest
    }

    fun setPendingGuestAction(action: (() -> Unit)?) {
        pendingGuestAction = action
    }

    /** L'invité veut un compte : l'inscription s'ouvre au-dessus de son app, l'action en attente est gardée. */
    fun requestSignup(context: Context) {
        // Drops the stored guest choice and moves to Unauthenticated with inscriptionDemandee set.
        // The main content reads both, so it keeps the app under a signup dialog.
        // pendingGuestAction is left in place.
        prefs.edit().remove(CLE_INVITE).apply()
        inscriptionDemandee = true
        _session.value = AuthSession.Unauthenticated
    }

    suspend fun signInWithEmail(email: String, pw: String): Result<FirebaseUser> = connecter {
        // The email is trimmed, but the password is passed exactly as typed.
        auth.signInWithEmailAndPassword(email.trim(), pw).await().user!!.also { EmailSignInProfileSync(it).run() }
    }

    suspend fun createAccountWithEmail(email: String, pw: String, prenom: String, nom: String): Result<FirebaseUser> = connecter {
        val user = auth.createUserWithEmailAndPassword(email.trim(), pw).await().user!!
        // Empty parts are left out: a first name with a blank last name gives just the first name,
        // and with both empty the display name is not set.
        val nomComplet = listOf(prenom.trim(), nom.trim()).filter { it.isNotEmpty() }.joinToString(" ")
        if (nomComplet.isNotEmpty()) user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(nomComplet).build()).await()
        CreateAccountProfileSync(user, prenom.trim(), nom.trim()).run()
        user
    }

    suspend fun signInWithGoogle(context: Context): Result<FirebaseUser> = connecter {
        // A context that is not an activity throws inside connecter and therefore comes back as a
        // failed Result.
        parFournisseur(context.activite() ?: error("Contexte invalide"), "google.com").also { GoogleSignInProfileSync(it).run() }
    }

    suspend fun signInWithApple(activity: Activity): Result<FirebaseUser> = connecter {
        parFournisseur(activity, "apple.com").also { AppleSignInProfileSync(it).run() }
    }

    suspend fun signInWithLinkedIn(context: Context): Result<FirebaseUser> = connecter {
        parFournisseur(context.activite() ?: error("Contexte invalide"), "linkedin.com").also { LinkedInSignInProfileSync(it).run() }
    }

    /** La page de connexion du fournisseur (Google, Apple, LinkedIn), ouverte par Firebase. */
    private suspend fun parFournisseur(activity: Activity, fournisseur: String): FirebaseUser =
        auth.startActivityForSignInWithProvider(activity, OAuthProvider.newBuilder(fournisseur).build()).await().user!!

    /** Connexion par le code SMS (ou la vérification automatique) de [PhoneOtpCallbacks]. */
    suspend fun signInWithPhone(credential: PhoneAuthCredential): Result<FirebaseUser> = connecter {
        auth.signInWithCredential(credential).await().user!!.also { syncProfileAfterOtp(it) }
    }

    /**
     * Not routed through connecter, so it never changes the session.
     */
    suspend fun sendPasswordReset(mail: String): Result<Unit> = runCatching {
        auth.sendPasswordResetEmail(mail.trim()).await()
        Unit
    }

    suspend fun signOut(context: Context) {
        // The lambda clears the pending guest action as part of the sign-out sequence.
        SignOutSequence(prefs, context) { pendingGuestAction = null }.run()
    }

    /**
     * The success steps run only after bloc returns. Any exception, including a missing user,
     * becomes a failed Result and leaves the session unchanged.
     */
    private suspend fun connecter(bloc: suspend () -> FirebaseUser): Result<FirebaseUser> =
        runCatching { bloc() }.onSuccess { user ->
            prefs.edit().remove(CLE_INVITE).apply()
            inscriptionDemandee = false
            _session.value = AuthSession.Authenticated(user)
            scope.launch { InitQuotaRefresh().run() }
            // L'action de l'invité, mise de côté avant l'inscription, est rejouée sur le fil principal.
            pendingGuestAction?.let { action ->
                pendingGuestAction = null
                // Posting to the main looper runs the action on the main thread later, rather than
                // inside this call.
                Handler(Looper.getMainLooper()).post(action)
            }
        }
}
