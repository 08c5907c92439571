/*
 * Asks the backend to revoke every session of the account. On success it closes the confirmation,
 * shows a toast, signs out locally and dismisses. On failure it stays open and stores the HTTP
 * code in erreurRevocation, or -1 when the error carries none, so a failed attempt always leaves a
 * non-null value.
 */
package fr.fendaro.togezer.features.profile

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.R
import fr.fendaro.togezer.auth.AuthManager
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi

internal suspend fun revokeSessions(
    revocationEnCours: MutableState<Boolean>, context: Context, onDismiss: () -> Unit,
    showRevokeConfirm: MutableState<Boolean>, erreurRevocation: MutableState<Int?>
) {
    val result = TogezerApi.post("/api/account/revoke-sessions")
    // Reset before the result is handled, so the in-progress flag goes false on both paths.
    revocationEnCours.value = false
    result.fold(
        onSuccess = { json ->
            Log.d("Togezer", "🟩 [Securite] sessions revoquees a ${json.optString("revokedAt")}")
            showRevokeConfirm.value = false
            Toast.makeText(context, context.getString(R.string.securite_deconnecter_appareils_ok), Toast.LENGTH_LONG).show()
            AuthManager.signOut(context)
            onDismiss()
        },
        onFailure = { e ->
            val code = (e as? ApiException)?.code
            Log.e("Togezer", "🟥 [Securite] revoke-sessions refuse — HTTP ${code ?: "?"} : ${e.message}")
            erreurRevocation.value = code ?: -1
        }
    )
}
