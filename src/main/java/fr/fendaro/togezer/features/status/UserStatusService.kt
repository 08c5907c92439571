package fr.fendaro.togezer.features.status

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import fr.fendaro.togezer.data.user.ProfilsPublics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

object UserStatusService {

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * Pose (ou remplace) le statut de l'utilisateur courant.
     *
     * @param emoji icône du statut
     * @param text  phrase courte
     * @param expiry ce qui définit quand le statut meurt
     * @param moodID id de l'humeur si le statut vient d'un mood (sinon null)
     * @return true si l'écriture et la mise à jour du profil public ont réussi
     */
    suspend fun setStatus(
        emoji: String,
        text: String,
        expiry: StatusExpiry,
        moodID: String? = null,
    ): Boolean {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return false
        val expiresAt = expiry.expiresAt()

        return try {
            val data = mutableMapOf<String, Any>(
                "statusEmoji" to emoji,
                "statusText" to text,
                "statusExpiresAt" to Timestamp(expiresAt),
                "statusUpdatedAt" to Timestamp.now(),
            )
            // The merge keeps other user fields, so a stale mood link would survive unless it is
            // explicitly deleted here.
            if (moodID != null) {
                data["statusMoodID"] = moodID
            } else {
                // Si l'utilisateur écrit un statut libre, on supprime tout rattachement à un mood
                data["statusMoodID"] = FieldValue.delete()
            }

            // The profile projection is requested only after this write resolves, so it never runs
            // when the write fails.
            db.collection("users").document(uid)
                .set(data, SetOptions.merge())
                .await()

            // Met à jour la projection du profil public
            ProfilsPublics.demanderProjection("statut pose")

            Log.d("Status", "🟩 Statut défini: $emoji $text")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Status", "🟥 ${e.message}")
            false
        }
    }

    /**
     * Lit le statut courant de l'utilisateur connecté depuis Firestore.
     * Retourne null si aucun statut n'est défini ou s'il est expiré.
     */
    suspend fun loadMyStatus(): UserStatus? {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return null

        return try {
            val snap = db.collection("users").document(uid)
                .get()
                .await()

            // Any of the three core fields missing means no status was ever set; a missing
            // statusMoodID is allowed and reads as a free status.
            val emoji = snap.getString("statusEmoji") ?: return null
            val text = snap.getString("statusText") ?: return null
            val expiresTs = snap.getTimestamp("statusExpiresAt") ?: return null
            val moodID = snap.getString("statusMoodID")

            // A cleared status has blank text and is dropped by takeIf, as is an expired one, so
            // callers get null for both.
            UserStatus(
                emoji = emoji,
                text = text,
                expiresAt = expiresTs.toDate(),
                moodID = moodID,
            ).takeIf { it.isActive }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Read failures are not logged and return null, the same as no status.
            null
        }
    }

    /**
     * Efface le statut (vide les champs et redéfinit la date d'expiration à maintenant).
     */
    suspend fun clearStatus(): Boolean {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return false

        return try {
            // Clearing blanks the text and sets expiry to now, so isActive fails on both counts;
            // statusMoodID and statusUpdatedAt are left as they were.
            db.collection("users").document(uid)
                .set(
                    mapOf(
                        "statusEmoji" to "",
                        "statusText" to "",
                        "statusExpiresAt" to Timestamp.now(),
                    ),
                    SetOptions.merge()
                )
                .await()

            // Met à jour la projection du profil public
            ProfilsPublics.demanderProjection("statut efface")

            Log.d("Status", "🟩 Statut effacé")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Status", "🟥 effacement : ${e.message}")
            false
        }
    }

    /**
     * Pose un statut à partir d'un mood prédéfini, valable jusqu'à ce soir.
     *
     * @param mood Le mood sélectionné
     * @param isEN true si la locale est anglais
     */
    suspend fun setStatusFromMood(
        mood: Mood,
        isEN: Boolean = false,
    ): Boolean = setStatus(
        emoji = mood.emoji,
        text = mood.label(isEN),
        expiry = StatusExpiry.TONIGHT,
        moodID = mood.id,
    )
}
