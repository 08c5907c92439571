/*
 * Keeps, for each message context key, the date the signed-in user last read it, in one Firestore
 * document per user whose "dates" field maps keys to Timestamps. flux listens to that document and
 * emits the whole map as Dates on each change. marquer writes a single key, but only when the
 * ReglesConsultation checks, fed with the messages and an already-known map, call for a write.
 */
package fr.fendaro.togezer.data.tchatgz

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Accusés de lecture du tchat.
 *
 * <p>Les consultations vivent dans un document propre, sous <code>users/{uid}/tchatgz/consultations</code>.
 */
object ConsultationsTchatGZ {
    private const val TAG = "Consultations019"

    private val db get() = FirebaseFirestore.getInstance()

    private fun document(uid: String): DocumentReference =
        db.collection("users").document(uid).collection("tchatgz").document("consultations")

    /**
     * Surveille mes consultations. Sans utilisateur connecté, émet une table <strong>vide</strong>.
     * Une erreur de lecture est journalisée sans rien émettre.
     */
    fun flux(): Flow<Map<String, Date>> = callbackFlow {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid.isNullOrBlank()) {
            trySend(emptyMap())
            // callbackFlow requires awaitClose before the block ends, so the flow stays open after
            // its single empty emission instead of failing.
            awaitClose {}
            return@callbackFlow
        }
        val registration = document(uid).addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e(TAG, "🟥 lecture des consultations : ${error.message}")
                return@addSnapshotListener
            }
            // A missing document or "dates" field gives an empty map, and entries whose value is
            // not a Timestamp are dropped.
            @Suppress("UNCHECKED_CAST")
            val dates = (snapshot?.get("dates") as? Map<String, Any>)
                ?.mapNotNull { (cle, valeur) -> (valeur as? Timestamp)?.toDate()?.let { cle to it } }
                ?.toMap() ?: emptyMap()
            trySend(dates)
        }
        // Cancelling the collector removes the Firestore listener.
        awaitClose { registration.remove() }
    }

    /**
     * Enregistre la consultation de [contexte], si et seulement si la lecture doit être écrite.
     *
     * <p>Seul le champ <code>dates</code> est fusionné dans le document.
     */
    suspend fun marquer(
        contexte: MessageContext,
        messages: List<TchatGZMessage>,
        dejaConnues: Map<String, Date>,
    ) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        if (contexte is MessageContext.None) return

        val cle = contexte.uniqueKey
        val dernierMessage = ReglesConsultation.dernierMessage(messages, cle, uid)
        // No write happens when the rules decide that the date already known for this key is
        // enough.
        if (!ReglesConsultation.doitEcrire(dernierMessage, dejaConnues[cle])) return

        val date = ReglesConsultation.dateDeConsultation(Date(), dernierMessage)
        try {
            // With merge, the nested map only adds or replaces this key, so dates stored under
            // other keys are kept.
            document(uid).set(
                mapOf("dates" to mapOf(cle to Timestamp(date))),
                SetOptions.merge(),
            ).await()
        } catch (erreur: CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops instead of logging it as a
            // write error.
            throw erreur
        } catch (erreur: Exception) {
            Log.e(TAG, "🟥 consultation de $cle : ${erreur.message}")
        }
    }
}
