/*
 * Runs an email sign-up or sign-in and mirrors its progress and any failure message into Compose
 * state holders.
 */
package fr.fendaro.togezer.auth

import androidx.compose.runtime.MutableState

// Coroutine soumission email/mdp (signup ou signin selon contexte).
suspend fun emailSubmitUi(
    signup: Boolean,
    email: String,
    pw: String,
    prenom: String,
    nom: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    loading.value = true
    error.value = null
    // The signup flag alone chooses account creation, which also takes the names, over plain
    // sign-in.
    val result = if (signup) {
        AuthManager.createAccountWithEmail(email, pw, prenom, nom)
    } else {
        AuthManager.signInWithEmail(email, pw)
    }
    result.onFailure { err -> error.value = err.message }
    loading.value = false
}
