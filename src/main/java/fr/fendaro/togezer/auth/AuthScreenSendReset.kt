/*
 * Requests a password-reset email and reports either outcome through one error state.
 */
package fr.fendaro.togezer.auth

import android.content.Context

import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.R

// Coroutine envoi réinitialisation mdp.
suspend fun sendResetUi(
    mail: String,
    context: Context,
    error: MutableState<String?>
) {
    // Success also writes to the error state, with a neutral localized notice.
    AuthManager.sendPasswordReset(mail)
        .onSuccess { error.value = context.getString(R.string.auth_lien_envoye_si_compte) }
        .onFailure { err -> error.value = err.message }
}
