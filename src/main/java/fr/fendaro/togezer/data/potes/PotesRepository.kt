/*
 * Exposes one user's Firestore data as live Kotlin flows and offers two inbox writes. bandesFlow
 * and inboxFlow each wrap a snapshot listener in a callbackFlow: every snapshot is parsed document
 * by document, any document that throws while being parsed is dropped, and the resulting list is
 * sent; the listener is removed when collection stops. inboxFlow also re-registers its listener
 * after errors, with waits supplied by RepriseEcouteur.delai, until that returns null.
 * cloreEntreeInbox and supprimerMessageInbox start a write and return at once, only logging
 * failures. Each flow call keeps its own listener and retry counter; the only shared state is the
 * Firestore instance.
 */
package fr.fendaro.togezer.data.potes

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import fr.fendaro.togezer.data.bandes.DissolutionBande
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════════════════
// TOGEZER — PotesRepository.kt
//
// Flows Firestore :
//   • bandesFlow(uid)  → bandes en temps réel
//   • inboxFlow(uid)   → inbox en temps réel
// ═══════════════════════════════════════════════════════════════════

class PotesRepository {

    /**
     * Default Firestore instance, used by every query and write in this class.
     */
    private val db = FirebaseFirestore.getInstance()

    // ─────────────────────────────────────────────────────────────
    // BANDES D'INVITÉS
    // ─────────────────────────────────────────────────────────────

      fun bandesFlow(uid: String): Flow<List<FirestoreBande>> = callbackFlow {
          // Only groups whose memberUIDs array contains uid match, so the flow lists just the
          // bands the user belongs to; this listener is registered once and never re-registered
          // here.
          val listener = db.collection("groups")
              .whereArrayContains("memberUIDs", uid)
             .addSnapshotListener { snapshot, error ->
                if (error != null) {
                  Log.e("PotesRepo", "🟥 bandes: ${error.message}")
                    // On error collectors get an empty list, which looks the same as having no
                    // bands at all.
                    trySend(emptyList()); return@addSnapshotListener
                }
                // A null snapshot gives an empty list; a document with no name, or one whose
                // parsing throws, is skipped alone without affecting the others.
                val bandes = snapshot?.documents?.mapNotNull { doc ->
                   try {
                        // membersCount is the raw array size while memberUIDs keeps only non-blank
                        // strings, so they can differ: ["a", "", 3] gives membersCount 3 and
                        // memberUIDs ["a"].
                        val memberUIDs     = doc.get("memberUIDs") as? List<*> ?: emptyList<String>()
                        // Likewise pendingCount counts every entry, but pendingInvites keeps only
                        // map entries converted by InvitationEnAttente.depuis.
                        val pendingInvites = doc.get("pendingInvites") as? List<*> ?: emptyList<Any>()
                        FirestoreBande(
                           id              = doc.id,
                             name            = doc.getString("name") ?: return@mapNotNull null,
                       emoji           = doc.getString("emoji") ?: "👥",
                            colorHex        = doc.getString("colorHex") ?: "#3B82F6",
                            membersCount    = memberUIDs.size,
                          memberUIDs      = memberUIDs.filterIsInstance<String>().filter { it.isNotBlank() },
                            ownerUID        = doc.getString("ownerUID"),
                            pendingCount    = pendingInvites.size,
                     pendingInvites  = pendingInvites
                                .filterIsInstance<Map<*, *>>()
                                .map { InvitationEnAttente.depuis(it) },
                          isFavorite      = doc.getBoolean("isFavorite") ?: false,
                          // Absent sur les bandes antérieures à la dissolution :
                            // on les considère actives plutôt que de les voir disparaître.
                            actif           = doc.getBoolean("actif") != false,
                            description     = doc.getString("description") ?: "",
                            dissolution     = DissolutionBande.depuis(doc.get("dissolution"))
                        )
                    } catch (_: Exception) { null }
                } ?: emptyList()
                // trySend does not suspend inside the Firestore callback; its result is not
                // checked.
                trySend(bandes)
                Log.d("PotesRepo", "🟩 ${bandes.size} bandes chargées")
            }
        // Keeps the flow open until the collector cancels, then detaches the Firestore listener.
        awaitClose { listener.remove() }
    }

    // ─────────────────────────────────────────────────────────────
    // INBOX — temps réel
    // ─────────────────────────────────────────────────────────────

    fun inboxFlow(uid: String): Flow<List<FirestoreInboxMessage>> = callbackFlow {

        // Nullable var because poser replaces it on each retry and error handling clears it;
        // awaitClose removes whichever registration is current.
        var listener: ListenerRegistration? = null
        // Nombre de reprises consécutives ; remis à zéro dès qu'un snapshot arrive.
        var tentatives = 0

        // Removes any earlier registration before adding a new one, so each flow holds at most one
        // live listener.
        fun poser() {
            listener?.remove()
            // Reads the 50 most recent entries by updatedAt, newest first; Firestore leaves out
            // documents lacking updatedAt when ordering on it.
            listener = db.collection("users").document(uid)
                .collection("inbox")
                .orderBy("updatedAt", Query.Direction.DESCENDING)
                .limit(50)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        // Le code brut de l'erreur (index manquant, règle Firestore…)
                        // dit à peu près toujours quoi corriger : on le logue en entier.
                        Log.e(
                          "PotesRepo",
                         "🟥 [inbox] erreur ecouteur code=${error.code} " +
                                "message=${error.message} uid=$uid"
                       )
                        // Detaches the failed registration so the retry starts from nothing.
                        listener?.remove(); listener = null
                        // ── Reprise automatique ─────────────────────
                        // Sans reprise, l'inbox ne suit plus jusqu'à la prochaine
                        // connexion. Délai croissant, nombre de tentatives borné.
                        val delai = RepriseEcouteur.delai(tentatives + 1)
                        // The delay is asked for attempt tentatives + 1; null ends retries for
                        // good, leaving the flow open but silent until it is collected again.
                        if (delai == null) {
                            Log.e(
                              "PotesRepo",
                               "🟥 [inbox] abandon apres 5 " +
                                    "tentatives : l'inbox ne suit plus jusqu'a la prochaine " +
                                   "connexion"
                            )
                            return@addSnapshotListener
                        }
                        // Counted only when a retry is actually scheduled: on a first error
                        // delai(1) is used, tentatives becomes 1 and the log reads "reprise 1/5".
                        tentatives++
                        Log.w(
                            "PotesRepo",
                          "🟧 [inbox] reprise $tentatives/5 " +
                                    "dans ${delai / 1000} s"
                        )
                        // Launched in the callbackFlow's own scope, so closing the flow also
                        // cancels a pending wait; the isActive check skips re-registering if the
                        // flow ended meanwhile.
                        launch {
                           delay(delai)
                            // Le flow a pu se terminer pendant l'attente :
                            // on ne repose pas d'écouteur pour rien.
                            if (this@callbackFlow.isActive) poser()
                        }
                        return@addSnapshotListener
                   }
                    // A successful snapshot after retries resets the counter, so a later error
                    // starts again from attempt 1.
                    if (tentatives > 0) {
                        Log.i("PotesRepo", "🟩 [inbox] ecouteur retabli apres $tentatives tentative(s)")
                        tentatives = 0
                    }

                    // A null snapshot gives an empty list; entries that throw while being built
                    // are dropped individually.
                    val messages = snapshot?.documents?.mapNotNull { doc ->
                        try {
                            // A missing type becomes the empty string, which typeToEmoji maps to
                            // its default emoji.
                            val typeStr = doc.getString("type") ?: ""
                            // fromName and fromUID fall back to the inviter fields and end as
                            // empty strings when neither is set; decompte is passed as null when
                            // the field is not a map.
                            FirestoreInboxMessage(
                                id            = doc.id,
                                type          = typeStr,
                               title         = doc.getString("title") ?: "",
                                body          = doc.getString("body") ?: "",
                                fromName      = doc.getString("fromName") ?: doc.getString("inviterName") ?: "",
                                // fromUID quand il est posé, inviterUID en repli.
                                fromUID       = doc.getString("fromUID") ?: doc.getString("inviterUID") ?: "",
                                read          = doc.getBoolean("read") ?: false,
                               createdAt     = doc.getTimestamp("createdAt"),
                                emoji         = typeToEmoji(typeStr),
                                token          = doc.getString("token"),
                                contextType    = doc.getString("contextType"),
                                contextId      = doc.getString("contextId"),
                                contextName    = doc.getString("contextName"),
                                actionable     = doc.getBoolean("actionable") ?: false,
                            inviterName    = doc.getString("inviterName"),
                                invitationState = doc.getString("invitationState"),
                                reponse        = doc.getString("reponse"),
                            // ── Retour de l'envoyant ─────────
                            repondants     = RepondantRetour.liste(
                                  doc.get("repondants")
                                ),
                                peutChanger    = doc.getBoolean("peutChanger") ?: false,
                               decompte       = DecompteReponses.depuis(
                                          doc.get("decompte") as? Map<String, Any?>
                                        )
                            )
                        } catch (_: Exception) { null }
                   } ?: emptyList()

                    // Sent even when empty, so collectors see an inbox that has been emptied.
                    trySend(messages)
                    Log.d("PotesRepo", "🟩 [inbox] ${messages.size} message(s) chargé(s)")
                }
       }

        // First registration; later ones come only from the retry path above.
        poser()

        // Removes the current listener; a retry still waiting is cancelled with the flow's scope.
        awaitClose { listener?.remove() }
    }

    /**
     * ── Clore une entrée sans la supprimer ───────────
     *
     * L'entrée reste dans l'inbox, mais n'est plus actionnable
     * et passe en lue ; l'issue y est enregistrée.
     *
     * @param issue  issue enregistrée sur l'entrée
     */
    fun cloreEntreeInbox(uid: String, messageId: String, issue: String) {
        // Sets the three fields in one update; Firestore fails an update on a missing document,
        // and that failure, like any other, is only logged, so the caller is never told. An active
        // inboxFlow then emits the entry with its new values.
        db.collection("users").document(uid)
            .collection("inbox").document(messageId)
            .update(
                mapOf(
                    "actionable"      to false,
                    "issue"           to issue,
                    "read"            to true,
                )
            )
            .addOnFailureListener { e ->
                Log.e("PotesRepo", "🟥 [inbox] cloture de $messageId : ${e.message}")
            }
    }

    // ─────────────────────────────────────────────────────────────
    // SUPPRIMER UN MESSAGE INBOX
    // ─────────────────────────────────────────────────────────────

    fun supprimerMessageInbox(uid: String, messageId: String) {
        // Deleting an absent document does not fail in Firestore; other failures are only logged.
        // An active inboxFlow then emits the list without this entry.
        db.collection("users").document(uid)
            .collection("inbox").document(messageId)
            .delete()
            .addOnFailureListener { e ->
                Log.e("PotesRepo", "🟥 suppression inbox $messageId : ${e.message}")
            }
    }

    // ─────────────────────────────────────────────────────────────
    // HELPER — Type message → emoji
    // ─────────────────────────────────────────────────────────────

    private fun typeToEmoji(type: String) = when (type) {
        "tripInvitation"                     -> "✈️"
        "pulse"                              -> "⚡"
        "cdcLike"                            -> "❤️"
        "cdcComment"                         -> "💬"
        "invite_received"                    -> "📨"
        "invite_answered"                    -> "✅"
        "invite_responses"                   -> "📣"
        "quickPoll"                          -> "📊"
        "cagnotte"                           -> "🎁"
        "eventInvitation"                    -> "📅"
        "coloc"                              -> "🏠"
        "gameInvitation"                     -> "🎮"
        "system"                             -> "🔔"
        // Changements sur la bande
        "bande_dissolution"                  -> "👥"
        "bande_dissolution_annulee"          -> "👥"
        "bande_dissoute"                     -> "👥"
        "bande_reprise"                      -> "👥"
        else                                 -> "📬"
    }
}
