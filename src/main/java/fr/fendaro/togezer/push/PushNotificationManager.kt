package fr.fendaro.togezer.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import fr.fendaro.togezer.i18n.DeclarationLangue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Enregistre et retire le jeton FCM de l'application sous users/{uid}, dans le champ fcmToken.
 */
object PushNotificationManager {
    /** Type de notification : invitation reçue. */
    const val TYPE_INVITATION_RECUE = "invite_received"

    /** Type de notification : réponses reçues à une invitation. */
    const val TYPE_REPONSES_RECUES = "invite_responses"

    /**
     * Lit la destination portée par les données d'une notification. Pur littéral, testable sans
     * Android.
     */
    fun ouverture(type: String?, contextType: String?, contextId: String?): OuvertureNotification = when (type) {
        // Une invitation reçue mène aux invitations.
        TYPE_INVITATION_RECUE -> OuvertureNotification.Invitation
        // Un résumé de réponses mène à l'événement concerné.
        TYPE_REPONSES_RECUES -> {
            // Un id composé d'espaces est absent comme l'est une chaîne vide : sans lui, ou si le
            // contexte n'est pas un événement, la notification se rabat sur Aucune.
            val id = contextId?.takeIf { it.isNotBlank() && contextType == "event" }
            // Example: ("invite_responses", "event", "  ") gives Aucune; ("invite_responses",
            // "event", "e1") gives Evenement("e1").
            if (id != null) OuvertureNotification.Evenement(id) else OuvertureNotification.Aucune
        }
        else -> OuvertureNotification.Aucune
    }

    /** Vrai si la permission de notification est accordée ; toujours vrai avant Android 13 (API 33). */
    fun hasPermission(context: Context): Boolean {
        // Before API 33 there is no runtime POST_NOTIFICATIONS permission, so the check would not
        // reflect the real state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Récupère le jeton FCM, puis l'enregistre dans le document de l'utilisateur courant.
     * No-op silencieux si aucun utilisateur n'est connecté ; les exceptions sont avalées et ne
     * remontent pas à l'appelant (CancellationException relancée).
     */
    suspend fun registerToken() {
        try {
            // The token is fetched before the user check, so a signed-out call still pays for the
            // token request and then returns quietly.
            val token = FirebaseMessaging.getInstance().token.await()
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
            // Merge keeps the other fields of the user document; without it, this write would
            // erase the profile.
            FirebaseFirestore.getInstance().collection("users").document(uid)
                .set(
                    mapOf(
                        "fcmToken" to token,
                        "fcmTokenUpdatedAt" to Timestamp.now(),
                        "platform" to "android",
                        "appVersion" to "1.5.10",
                        "lastSeenAt" to Timestamp.now(),
                    ) + DeclarationLangue.champs(),
                    SetOptions.merge(),
                )
                .await()
            // On ne mémorise que si l'écriture a abouti.
            DeclarationLangue.memoriser(uid)
            // Only the first 20 characters are logged, so the full token never reaches the logs.
            Log.d("PushMgr", "🟩 Token FCM enregistré: ${token.take(20)}…")
        } catch (e: CancellationException) {
            // Coroutine annulée : ce n'est pas une erreur, on relance.
            throw e
        } catch (e: Exception) {
            // Only the message is logged; the caller learns nothing, and a failed write leaves the
            // language declaration unmemorised, so it is sent again next time.
            Log.e("PushMgr", "🟥 Erreur enregistrement token: ${e.message}")
        }
    }

    /**
     * Retire le jeton FCM de cet appareil du compte courant. Le jeton n'est retiré que s'il est
     * toujours celui enregistré sur le compte ; absent ou remplacé par un autre appareil, il n'est
     * pas touché. Doit être appelée avant la déconnexion : sans utilisateur courant, elle ne fait
     * rien. Les exceptions sont avalées (CancellationException relancée), même logique que
     * registerToken.
     */
    suspend fun unregisterToken() {
        try {
            // The user is read first because after sign-out the account document can no longer be
            // found, and nothing is removed.
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
            val token = FirebaseMessaging.getInstance().token.await()
            val docUtilisateur = FirebaseFirestore.getInstance().collection("users").document(uid)
            // Read then delete is not atomic: another device may register its token between the
            // get and the update, and this delete would then erase that token.
            val donnees = docUtilisateur.get().await()
            // On ne retire le jeton que s'il désigne toujours cet appareil : un autre téléphone a pu le
            // prendre entre-temps, et on ne doit pas effacer son enregistrement.
            val enregistre = donnees.getString("fcmToken")
            // A null or empty stored value means nothing to remove; an empty local token must not
            // match an empty field.
            if (enregistre.isNullOrEmpty() || enregistre != token) {
                Log.d("PushMgr", "🟫 Jeton du compte absent ou d'un autre appareil : rien a retirer")
                return
            }
            // Only fcmToken is deleted; fcmTokenUpdatedAt, platform and lastSeenAt stay on the
            // document.
            docUtilisateur.update(mapOf("fcmToken" to FieldValue.delete())).await()
            Log.d("PushMgr", "🟩 Jeton retire du compte quitte")
        } catch (e: CancellationException) {
            // Coroutine annulée : ce n'est pas une erreur, on relance.
            throw e
        } catch (e: Exception) {
            Log.e("PushMgr", "🟥 Retrait du jeton a la deconnexion : ${e.message}")
        }
    }
}
