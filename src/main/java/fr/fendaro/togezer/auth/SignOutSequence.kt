package fr.fendaro.togezer.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import fr.fendaro.togezer.features.community.CommunityManager
import fr.fendaro.togezer.features.tier.TierManager
import fr.fendaro.togezer.push.PushNotificationManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * apres runs once, on the main thread, after every other step.
 */
internal class SignOutSequence(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val apres: () -> Unit,
) {
    /** Suspend : retire le jeton push (avec timeout de 3 s), puis signOut + cleanup. */
    suspend fun run() {
        // Au-delà de 3 s, la déconnexion continue sans attendre le retrait du jeton.
        if (withTimeoutOrNull(3_000L) {
                PushNotificationManager.unregisterToken()
            } == null) {
            Log.w("AuthManager", "🟨 retrait du jeton trop long : deconnexion sans attendre")
        }
        // Sign-out, preference removal, community reset and the session change all run on the main
        // thread.
        withContext(Dispatchers.Main) {
            AuthManager.auth.signOut()
            // Oublie l'orientation de connexion à la déconnexion.
            prefs.edit().remove("togezer.guestChoiceKey").apply()
            // Déconnexion complète : on efface les communautés
            // du téléphone.
            CommunityManager.reset(context.applicationContext)
            TierManager.shared.resetToGuest()
            // Set after the reset, so anything reacting to Unauthenticated finds the communities
            // already cleared.
            AuthManager._session.value = AuthSession.Unauthenticated
            apres()
        }
    }
}
