/*
 * Writes the invitations that succeeded into the pendingInvites array of a groups document, inside
 * a Firestore transaction. The transaction reads the current array, rebuilds each entry as a map
 * with string keys, replaces or appends one record per result, and writes the whole array back.
 * Any failure other than coroutine cancellation is only logged, so the caller gets no sign that
 * nothing was stored.
 */
package fr.fendaro.togezer.features.invite

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

/**
 * Dépôt des invitations vers la bande (groups/{id}.pendingInvites[]).
 */
internal object InvitationsBande {

    /** Enregistre les invitations réussies dans Firestore ; un échec est journalisé sans être
     *  propagé, l'annulation de la coroutine est relancée. */
    suspend fun enregistrer(bandeId: String, resultats: List<ResultatInvitation>) {
        val reussies = resultats.filter { it.reussie }
        // With no successful result, the method returns before any Firestore access, so no
        // transaction runs.
        if (reussies.isEmpty()) return
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("groups").document(bandeId)
        try {
            @Suppress("UNCHECKED_CAST")
            db.runTransaction { tx ->
                val snap = tx.get(docRef)
                @Suppress("UNCHECKED_CAST")
                val existing = (snap.get("pendingInvites") as? List<Any>) ?: emptyList()
                // Existing elements that are not maps are dropped when the array is rewritten.
                val invites: MutableList<Map<String, Any?>> =
                    existing.filterIsInstance<Map<*, *>>()
                        .map { m -> m.entries.associate { (k, v) -> k.toString() to v } }
                        .toMutableList()
                for (r in reussies) {
                    val c = r.destinataire
                    val rec: MutableMap<String, Any> = mutableMapOf(
                        "contactName" to c.nom,
                        "token" to (r.token ?: ""),
                        "sentAt" to System.currentTimeMillis() / 1000.0
                    )
                    // Phone and email are stored only for contacts without a uid, so an app user
                    // is keyed by recipientUID alone.
                    if (c.uid == null) c.telephone?.let { rec["phone"] = it }
                    if (c.uid == null) c.email?.let { rec["email"] = it }
                    r.channelUsed?.let { rec["channelUsed"] = it }
                    c.uid?.let { rec["recipientUID"] = it }
                    // une invitation déjà en attente pour le même contact est remplacée
                    val idx = invites.indexOfFirst {
                        // A key missing on either side reads as null, so two records with the same
                        // name and neither phone nor email match on those keys.
                        it["contactName"] == c.nom &&
                            it["recipientUID"] == rec["recipientUID"] &&
                            it["phone"] == rec["phone"] &&
                            it["email"] == rec["email"]
                    }
                    if (idx >= 0) invites[idx] = rec else invites.add(rec)
                }
                // Merge keeps the group's other fields, but pendingInvites itself is replaced by
                // the full rebuilt list.
                tx.set(docRef, mapOf("pendingInvites" to invites), SetOptions.merge())
            }.await()
            android.util.Log.d("Selecteur",
                "🟩 ${reussies.size} invitation(s) en attente sur ${bandeId.take(8)}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e("Selecteur",
                "🟥 pendingInvites de ${bandeId.take(8)} : ${e.message}")
        }
    }
}
