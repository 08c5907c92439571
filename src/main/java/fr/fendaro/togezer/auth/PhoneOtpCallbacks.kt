/*
 * Forwards Firebase phone verification events to three caller-supplied lambdas: a credential, an
 * error message, or a verification ID.
 */
package fr.fendaro.togezer.auth

import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

class PhoneOtpCallbacks(
    private val onAutoVerified: (PhoneAuthCredential) -> Unit,
    private val onError: (String) -> Unit,
    private val onCodeSent: (String) -> Unit,
) : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
        // Vérification instantanée ou auto-extraction du code.
        this.onAutoVerified(credential)
    }

    override fun onVerificationFailed(e: FirebaseException) {
        // Falls back to a fixed French message when the exception has no localized text.
        this.onError(e.localizedMessage ?: "Erreur d'envoi du SMS")
    }

    override fun onCodeSent(
        verificationId: String,
        token: PhoneAuthProvider.ForceResendingToken,
    ) {
        // The resend token is dropped; only the verification ID reaches the caller.
        this.onCodeSent(verificationId)
    }
}
