// Stand-in for Firebase Auth's credentials and providers (firebase-auth is not served here):
// Google, OAuth (Apple, LinkedIn...) and phone. Phone verification hands out a verification id
// through onCodeSent; the 6-digit code of each verification is written to logcat (tag
// FirebaseAuthStandIn), as the SMS would bring it.
package com.google.firebase.auth

import android.app.Activity
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit

/** [subject] names the provider's account: an email picks the local account with that email. */
open class AuthCredential internal constructor(val provider: String, internal val subject: String) {
    val signInMethod: String get() = provider
}

class PhoneAuthCredential internal constructor(internal val verificationId: String, val smsCode: String?) :
    AuthCredential(PhoneAuthProvider.PROVIDER_ID, verificationId)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(PROVIDER_ID, idToken ?: accessToken ?: "device")
}

class OAuthProvider private constructor(val providerId: String, private val parameters: Map<String, String>) {
    /** The "login_hint" custom parameter, if given, names the local account (an email). */
    internal val loginHint: String? get() = parameters["login_hint"]

    class Builder internal constructor(private val providerId: String) {
        private val parameters = mutableMapOf<String, String>()
        /**
         * The scopes are dropped here; Firebase's builder requests them from the provider.
         */
        fun setScopes(scopes: List<String>) = this
        fun addCustomParameter(key: String, value: String) = apply { parameters[key] = value }
        fun build() = OAuthProvider(providerId, parameters.toMap())
    }

    companion object {
        @JvmStatic fun newBuilder(providerId: String) = Builder(providerId)
        @JvmStatic fun newBuilder(providerId: String, auth: FirebaseAuth) = Builder(providerId)
    }
}

class PhoneAuthProvider private constructor() {

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
        open fun onCodeAutoRetrievalTimeOut(verificationId: String) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        const val PROVIDER_ID = "phone"

        /** Callbacks run on the main looper; onVerificationCompleted never runs (no SMS to read). */
        @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) = options.auth.verifyPhoneNumber(options)

        @JvmStatic fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)
    }
}

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String?,
    internal val timeoutMs: Long,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phone: String? = null
        private var timeoutMs = 60_000L
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(phoneNumber: String) = apply { phone = phoneNumber }
        fun setTimeout(timeout: Long, unit: TimeUnit) = apply { timeoutMs = unit.toMillis(timeout) }
        fun setActivity(activity: Activity) = this
        /**
         * The token is ignored, so no resend is forced; in Firebase it makes verifyPhoneNumber
         * send a new SMS.
         */
        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(auth, phone, timeoutMs, checkNotNull(callbacks) { "callbacks are required" })
    }

    companion object {
        @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder(auth)
        @JvmStatic fun newBuilder() = Builder(FirebaseAuth.getInstance())
    }
}
