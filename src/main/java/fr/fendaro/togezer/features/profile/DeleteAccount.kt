/*
 * Asks the backend to delete the account, then records the outcome in erreurSuppression: null on
 * success, or the HTTP code on failure, which is null when the error is not an ApiException. It
 * then clears the in-progress flag, signs out and dismisses, whatever the outcome.
 */
package fr.fendaro.togezer.features.profile

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi

internal suspend fun deleteAccount(
    context: Context, onDismiss: () -> Unit,
    erreurSuppression: MutableState<Int?>, suppressionEnCours: MutableState<Boolean>
) {
    val result = TogezerApi.post("/api/account/delete")
    result.fold(
        onSuccess = { json ->
            Log.d("Togezer", "🟩 [RGPD] compte supprime — ${json.optInt("documentsTraites", 0)} element(s)")
            erreurSuppression.value = null
        },
        onFailure = { e ->
            val code = (e as? ApiException)?.code
            Log.e("Togezer", "🟥 [RGPD] suppression refusee — HTTP ${code ?: "?"} : ${e.message}")
            erreurSuppression.value = code
        }
    )
    // Cleared only after the request returns, so the flag stays true for as long as the call is
    // pending.
    suppressionEnCours.value = false
    // La session locale est fermée dans tous les cas
    AuthManager.signOut(context)
    onDismiss()
}
