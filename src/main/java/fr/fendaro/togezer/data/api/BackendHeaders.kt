package fr.fendaro.togezer.data.api

import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.auth.AuthManager
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

// Entêtes d'appel au backend Togezer : clé API + jeton d'identité Firebase.
object BackendHeaders {

    private const val TAG = "BackendHeaders"

    // Pose la clé API et, si quelqu'un est connecté, le jeton d'identité.
    suspend fun poserCleEtAuthorization(conn: HttpURLConnection) {
        conn.setRequestProperty("x-api-key", TogezerBackendConfig.API_KEY)
        // The API key is always set. The Authorization header is left out when no one is signed
        // in.
        AuthManager.currentIdToken()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
    }

    // Même chose hors coroutine : le jeton est attendu en bloquant le thread.
    fun poserCleEtAuthorizationBloquant(conn: HttpURLConnection) {
        conn.setRequestProperty("x-api-key", TogezerBackendConfig.API_KEY)
        jetonBloquant()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
    }

    // Attend le jeton au plus dix secondes ; null si personne n'est connecté ou en cas d'échec.
    private fun jetonBloquant(): String? {
        val utilisateur = FirebaseAuth.getInstance().currentUser ?: return null
        return try {
            // Passing false reuses the cached token instead of forcing a refresh. Tasks.await
            // blocks up to ten seconds and throws if called on the main thread.
            Tasks.await(utilisateur.getIdToken(false), 10, TimeUnit.SECONDS).token
        } catch (e: Exception) {
            // A failure or a timeout is only logged, and the request then goes out with the API
            // key alone.
            Log.e(TAG, "🟥 Jeton Firebase indisponible : ${e.message}")
            null
        }
    }
}
