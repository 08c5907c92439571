package fr.fendaro.togezer.features.detail

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Source de vérité des dispos par jour pour une session BAND.
 *
 *   Firestore : bandAvailability/{bandId}/slots/{uid}
 *     champ "{yyyy-MM-dd}" = statut déclaré
 */
object BandAvailabilityService {

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /** Flux temps réel : map uid → map<dayKey, status> */
    fun slotsFlow(bandId: String): Flow<Map<String, Map<String, String>>> = callbackFlow {
        val reg = db.collection("bandAvailability").document(bandId).collection("slots")
            .addSnapshotListener { snap, _ ->
                val out = mutableMapOf<String, Map<String, String>>()
                // A null snapshot (listener error) still sends an empty map, so collectors see no
                // slots rather than an error.
                snap?.documents?.forEach { d ->
                    val raw = d.data
                    // ne garde que les champs texte
                    @Suppress("UNCHECKED_CAST")
                    val cleaned = (raw?.filterValues { it is String } as? Map<String, String>).orEmpty()
                    out[d.id] = cleaned
                }
                // Each snapshot sends the full map for every member. A failed send is ignored.
                trySend(out)
            }
        // The listener is removed when the collector cancels or the flow closes.
        awaitClose { reg.remove() }
    }

    /**
     * Auto-déclaration du user vis-à-vis d'un jour : enregistre [status] pour [dayKey].
     */
    suspend fun setMyAvailability(bandId: String, dayKey: String, status: String) {
        // Does nothing when no user is signed in.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val doc = db.collection("bandAvailability").document(bandId).collection("slots").document(uid)
        // merge avec un objet incluant le nom
        val name = FirebaseAuth.getInstance().currentUser?.displayName ?: ""
        // Merging keeps the other day fields in the user's document, so each call sets or
        // overwrites only this day.
        doc.set(mapOf(dayKey to status, "displayName" to name, "updatedAt" to Timestamp.now()),
            SetOptions.merge()).await()
    }

    /** Format dayKey canonique. */
    fun dayKey(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
}
