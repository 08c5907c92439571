package fr.fendaro.togezer.data.events

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

/**
 * Réponse RSVP d'un invité à un événement.
 *
 * Modifie la carte participant de l'utilisateur courant dans le doc
 * `events/{eventId}`.
 *
 * **Transaction, jamais une lecture seule.** Le tableau complet `participants`
 * est réécrit : la transaction relit le document au commit et réécrit sur sa
 * valeur courante.
 *
 * Le verdict repose sur l'**acquittement serveur** (`await`), borné par un
 * `withTimeout`.
 */
object ReponseEvenement {

    private const val TAG = "ReponseEvenement"

    /** Verdict de l'écriture. */
    enum class Issue {
        ENREGISTREE,
        PAS_INVITE,
        ECHEC,
    }

    /** [rsvp] vaut `yes`, `maybe` ou `no`. */
    suspend fun enregistrer(eventId: String, rsvp: String): Issue {
        // An unknown rsvp throws before the try block, so it is never reported as ECHEC.
        require(rsvp in setOf("yes", "maybe", "no"))
        // With no signed-in user, nothing is read or written.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return Issue.ECHEC
        val db = FirebaseFirestore.getInstance()
        val ref = db.collection("events").document(eventId)

        return try {
            val issue = withTimeout(15_000L) {
                // Firestore may run this block several times when the document is contended. It
                // must only read and write through tx, and it returns the verdict from the last
                // run.
                db.runTransaction { tx ->
                    val snapshot = tx.get(ref)
                    val participants = OrganisateurSession.lireParticipants(
                        snapshot.get("participants"),
                        snapshot.getString("participantsJSON"),
                    )

                    // Pas invité → rien n'est écrit.
                    if (participants.none { it["firebaseUID"] == uid }) return@runTransaction Issue.PAS_INVITE

                    // Seule la carte de l'utilisateur courant change.
                    val nouveaux = participants.map { p ->
                        if (p["firebaseUID"] == uid) p + ("rsvp" to rsvp) else p
                    }
                    // Les deux formats sont écrits depuis la même liste.
                    tx.update(
                        ref,
                        mapOf(
                            "participants" to nouveaux,
                            "participantsJSON" to OrganisateurSession.participantsJSON(nouveaux),
                            "updatedAt" to Timestamp.now(),
                        ),
                    )
                    // The value is returned only after await, meaning the server has acknowledged
                    // the commit.
                    Issue.ENREGISTREE
                }.await()
            }
            // Only the first 8 characters of the event id are logged.
            Log.d(TAG, "🟦 ${eventId.take(8)} → $rsvp : $issue")
            issue
        } catch (e: TimeoutCancellationException) {
            // Délai dépassé → ECHEC.
            Log.e(TAG, "🟥 ${eventId.take(8)} → $rsvp : ecriture non confirmee (${e.message})")
            Issue.ECHEC
        } catch (e: CancellationException) {
            // L'annulation est propagée, jamais avalée.
            throw e
        } catch (e: Exception) {
            // Écriture non confirmée (échec) → ECHEC.
            Log.e(TAG, "🟥 ${eventId.take(8)} → $rsvp : ecriture non confirmee (${e.message})")
            // The RSVP may or may not have reached the server; the caller is told only that it was
            // not confirmed.
            Issue.ECHEC
        }
    }
}
