/*
 * Starts Apple sign-in from an Activity, toggling loading around the attempt and storing any
 * failure message.
 */
package fr.fendaro.togezer.auth

import fr.fendaro.togezer.R
import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

// Coroutine sign-in Apple.
suspend fun signInWithAppleUi(
    context: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    loading.value = true
    error.value = null
    // A non-Activity context stops here with a localized error, and loading is reset before
    // returning.
    val activity = context as? Activity
    if (activity == null) {
        error.value = context.getString(R.string.auth_contexte_invalide)
        loading.value = false
        return
    }
    AuthManager.signInWithApple(activity)
        .onFailure { err -> error.value = err.message }
    loading.value = false
}
