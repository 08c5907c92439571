// Stand-in for Firebase Auth (firebase-auth is not served here): a sign-in service kept in the
// app's process. Accounts live in memory; email+password, phone (the SMS code is written to logcat)
// and provider sign-ins (Google, Apple, LinkedIn... answered with a local account) are checked
// against them. ID tokens are "stub-id-token.<uid>". Auth-state listeners run on the main looper.
package com.google.firebase.auth

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /** One registered account, as the sign-in service keeps it. */
    internal class Account(val uid: String, var email: String?, var phoneNumber: String?) {
        var passwordHash: String? = null
        var displayName: String? = null
        var photoUrl: Uri? = null
        var emailVerified = false
        val providers = linkedSetOf<String>()
    }

    private val accounts = mutableListOf<Account>()
    private val verifications = ConcurrentHashMap<String, Pair<String, String>>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** No sign-in flow is ever left pending across an Activity restart here. */
    val pendingAuthResult: Task<AuthResult>? get() = null

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        main.post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = signIn {
        val e = checkEmail(email)
        if (password.length < 6) throw FirebaseAuthWeakPasswordException(
            "ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]",
            "Password should be at least 6 characters",
        )
        if (byEmail(e) != null) throw FirebaseAuthUserCollisionException(
            "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.",
        )
        newAccount(e, null).apply { passwordHash = hash(uid, password); providers += "password" }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = signIn {
        val a = byEmail(checkEmail(email)) ?: throw noUser()
        if (a.passwordHash == null || a.passwordHash != hash(a.uid, password)) throw FirebaseAuthInvalidCredentialsException(
            "ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.",
        )
        a
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = done {
        // As with e-mail enumeration protection: an unknown address is answered like a known one.
        byEmail(checkEmail(email))?.let { Log.i(TAG, "password reset mail sent to ${it.email}") }
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = signIn {
        // Any provider credential is accepted without checking its token, whereas Firebase
        // verifies it and rejects a bad or expired one.
        if (credential is PhoneAuthCredential) phoneAccount(credential)
        else providerAccount(credential.provider, credential.subject)
    }

    /** The provider's own sign-in page can't be had: the provider answers with a local account. */
    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> =
        signIn { providerAccount(provider.providerId, provider.loginHint ?: "device") }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    // --- internals ---------------------------------------------------------------------------

    internal fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val cb = options.callbacks
        val phone = options.phoneNumber?.filterNot { it in " -.()" }
        if (phone == null || !E164.matches(phone)) {
            main.post {
                cb.onVerificationFailed(FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.",
                ))
            }
            return
        }
        val id = randomId(40)
        val code = "%06d".format(random.nextInt(1_000_000))
        verifications[id] = phone to code
        // The SMS that would bring the code: read it from logcat.
        Log.i(TAG, "SMS to $phone: $code is your verification code")
        main.post { cb.onCodeSent(id, PhoneAuthProvider.ForceResendingToken()) }
        main.postDelayed({ if (verifications.containsKey(id)) cb.onCodeAutoRetrievalTimeOut(id) }, options.timeoutMs)
    }

    @Synchronized internal fun exists(a: Account) = a in accounts

    @Synchronized internal fun delete(a: Account) {
        accounts -= a
        if (currentUser?.account === a) signOut()
    }

    private fun phoneAccount(c: PhoneAuthCredential): Account {
        val (phone, code) = verifications[c.verificationId] ?: throw FirebaseAuthInvalidCredentialsException(
            "ERROR_SESSION_EXPIRED", "The sms code has expired. Please re-send the verification code to try again.",
        )
        if (c.smsCode != code) throw FirebaseAuthInvalidCredentialsException(
            "ERROR_INVALID_VERIFICATION_CODE",
            "The sms verification code used to create the phone auth credential is invalid.",
        )
        verifications -= c.verificationId
        return (accounts.firstOrNull { it.phoneNumber == phone } ?: newAccount(null, phone)).apply { providers += "phone" }
    }

    /** One account per email: a provider sign-in with a known email joins that account. */
    private fun providerAccount(providerId: String, subject: String): Account {
        val name = providerId.split('.').first { it != "oidc" }
        val email = subject.trim().lowercase().takeIf { EMAIL.matches(it) }
            ?: "$name-${hash(providerId, subject).take(8)}@example.com"
        return (byEmail(email) ?: newAccount(email, null).apply {
            emailVerified = true
            displayName = email.substringBefore('@').split('.', '_', '-')
                .joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
        }).apply { providers += providerId }
    }

    private fun newAccount(email: String?, phone: String?) = Account(randomId(28), email, phone).also { accounts += it }

    private fun byEmail(email: String) = accounts.firstOrNull { it.email == email }

    private fun checkEmail(email: String): String = email.trim().lowercase().also {
        if (!EMAIL.matches(it)) throw FirebaseAuthInvalidCredentialsException(
            "ERROR_INVALID_EMAIL", "The email address is badly formatted.",
        )
    }

    private fun noUser() = FirebaseAuthInvalidUserException(
        "ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.",
    )

    /**
     * The work runs on the caller's thread and the Task returned is already complete, whereas
     * Firebase's tasks finish later after a network round trip; listeners still hear of the change
     * through the main looper.
     */
    private fun signIn(find: () -> Account): Task<AuthResult> = try {
        val user = synchronized(this) { FirebaseUser(this, find()) }
        currentUser = user
        notifyListeners()
        Tasks.forResult(AuthResult(user))
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    private fun done(block: () -> Unit): Task<Void> = try {
        synchronized(this) { block() }
        Tasks.forResult(null)
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    private fun notifyListeners() {
        main.post { listeners.forEach { it.onAuthStateChanged(this) } }
    }

    companion object {
        internal const val TAG = "FirebaseAuthStandIn"
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val E164 = Regex("\\+[1-9]\\d{6,14}")
        private val random = SecureRandom()
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic fun getInstance(): FirebaseAuth = shared

        private fun randomId(n: Int) = String(CharArray(n) { ALNUM[random.nextInt(ALNUM.length)] })
        private const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        private fun hash(salt: String, secret: String): String =
            MessageDigest.getInstance("SHA-256").digest("$salt:$secret".toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)
