/*
 * Runs Google sign-in from any Context, toggling loading around it and keeping only a failure's
 * message.
 */
package fr.fendaro.togezer.auth

import android.content.Context

import androidx.compose.runtime.MutableState

// Coroutine sign-in Google.
suspend fun signInWithGoogleUi(
    context: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    loading.value = true
    // Clears a stale message first.
    error.value = null
    AuthManager.signInWithGoogle(context)
        .onFailure { err -> error.value = err.message }
    loading.value = false
}
