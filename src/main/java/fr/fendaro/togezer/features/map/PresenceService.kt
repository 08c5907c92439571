package fr.fendaro.togezer.features.map

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.Date

/**
 * Gère la collection Firestore "presences" — position + statut en temps réel.
 *
 * Schéma Firestore :
 *   presences/{uid} → { displayName, latitude, longitude, statusEmoji, statusText,
 *                       updatedAt, platform }
 */
object PresenceService {

    private val db = FirebaseFirestore.getInstance()

    /**
     * Flow temps réel des positions actives (mises à jour dans les 6 dernières heures).
     * Lit uniquement la collection "presences".
     */
    fun presencesFlow(): Flow<List<UserPresence>> = callbackFlow {
        // The 6-hour cutoff (6 * 3600 * 1000 = 21,600,000 ms, within Int range) is computed once
        // when collection starts. A long-running listener therefore keeps documents that later
        // pass 6 hours old.
        val listener = db.collection("presences")
            .whereGreaterThan(
                "updatedAt",
                Timestamp(Date(System.currentTimeMillis() - 6 * 3600 * 1000))
            )
            .addSnapshotListener { snapshot, _ ->
                val presences = snapshot?.documents?.mapNotNull { doc ->
                    try {
                        // A document without latitude or longitude is dropped, and one that fails
                        // to parse is skipped rather than failing the list.
                        val name = doc.getString("displayName") ?: ""
                        UserPresence(
                            uid         = doc.id,
                            name        = name,
                            initial     = name.firstOrNull()?.uppercase() ?: "?",
                            latitude    = doc.getDouble("latitude")  ?: return@mapNotNull null,
                            longitude   = doc.getDouble("longitude") ?: return@mapNotNull null,
                            statusEmoji = doc.getString("statusEmoji") ?: "",
                            statusText  = doc.getString("statusText")  ?: "",
                            updatedAt   = doc.getTimestamp("updatedAt")
                        )
                    } catch (e: Exception) { null }
                } ?: emptyList()
                // Listener errors give a null snapshot, which sends an empty list. The trySend
                // result is not checked.
                trySend(presences)
            }
        // The Firestore listener lives only as long as the collector.
        awaitClose { listener.remove() }
    }

    /**
     * Publie la position de l'utilisateur connecté dans la collection "presences".
     * Merge les champs fournis — n'écrase pas le statut.
     */
    suspend fun publishMyPosition(lat: Double, lng: Double) {
        // With no signed-in user nothing is published, and no error is raised.
        val uid  = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val name = FirebaseAuth.getInstance().currentUser?.displayName ?: ""

        // The merge leaves statusEmoji and statusText untouched.
        db.collection("presences")
            .document(uid)
            .set(
                mapOf(
                    "displayName" to name,
                    "latitude"    to lat,
                    "longitude"   to lng,
                    "updatedAt"   to Timestamp.now(),
                    "platform"    to "android"
                ),
                SetOptions.merge()
            )
            .await()
    }
}
