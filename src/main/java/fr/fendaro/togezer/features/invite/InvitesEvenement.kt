package fr.fendaro.togezer.features.invite

import android.util.Log

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException

import fr.fendaro.togezer.data.events.OrganisateurSession
import fr.fendaro.togezer.data.trouvable.Empreintes

import java.util.UUID

import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await

import org.json.JSONArray
import org.json.JSONObject

/**
 * Participants ajoutes a un evenement existant.
 */
internal object InvitesEvenement {

    /** Les participants comme dictionnaires mutables, normalises par OrganisateurSession. */
    fun lireParticipants(participants: Any?, participantsJSON: String?):
        MutableList<MutableMap<String, Any?>> =
        OrganisateurSession.lireParticipants(participants, participantsJSON)
            .map { it.toMutableMap() }
            .toMutableList()

    /**
     * Un destinataire est deja present s'il est l'organisateur (son uid est porte par
     * l'evenement, pas par la liste), s'il a un participant de cet uid, ou s'il
     * partage un email ou un telephone normalise.
     */
    fun estPresent(d: Destinataire, participants: List<Map<String, Any?>>, organisateur: String?): Boolean {
        // Matching on uid comes first because it is exact; the contact comparison below is only
        // reached when no uid match exists.
        val uid = d.uid
        if (uid != null) {
            if (organisateur == uid) return true
            if (participants.any { it["firebaseUID"] == uid }) return true
        }
        val coordonnees = d.coordonneesNormalisees
        // Without normalised contact details, a destinataire without a matching uid can never be
        // found among the participants.
        if (coordonnees.isEmpty()) return false
        return participants.any { p ->
            val contact = p["contact"] as? String
            // The stored contact may be a phone number or an email, so both normalisations are
            // tried and whichever returns null is dropped.
            val empreintes = listOfNotNull(
                Empreintes.normaliserTelephone(contact), Empreintes.normaliserEmail(contact),
            )
            empreintes.any { it in coordonnees }
        }
    }

    /** Ajoute les destinataires comme participants, en RSVP attendu. Vrai si l'ecriture a ete confirmee. */
    suspend fun ajouter(destinataires: List<Destinataire>, evenementId: String): Boolean {
        val db = FirebaseFirestore.getInstance()
        val ref = db.collection("events").document(evenementId)
        return try {
            // Une transaction : la lecture et l'ecriture sont un bloc indivisible.
            withTimeout(15_000) {
                // Firestore may rerun this block on contention, so it reads the document again and
                // builds everything inside the block, with no outside state changed.
                db.runTransaction { tx ->
                    val snap = tx.get(ref)
                    if (!snap.exists()) throw FirebaseFirestoreException(
                        "evenement absent", FirebaseFirestoreException.Code.NOT_FOUND,
                    )
                    val participants = lireParticipants(
                        snap.get("participants"), snap.getString("participantsJSON"),
                    )
                    val organisateur = snap.getString("organizerFirebaseUID")
                    var ajoutes = 0
                    for (d in destinataires) {
                        // The check uses the list as it grows, so two destinataires with the same
                        // uid or contact in one call add only one participant.
                        if (estPresent(d, participants, organisateur)) continue
                        participants += mutableMapOf(
                            "id" to UUID.randomUUID().toString(),
                            // Nom vide : on retombe sur le contact.
                            "name" to d.nom.ifBlank { d.contact },
                            "rsvp" to "pending",
                            "contact" to d.contact,
                            "firebaseUID" to (d.uid ?: ""),
                            "locationShare" to "never",
                            "isOrganizer" to false,
                        )
                        ajoutes++
                    }
                    // Les participantUIDs suivent les uid des participants.
                    val uids = ((snap.get("participantUIDs") as? List<*>)
                        ?.filterIsInstance<String>().orEmpty()) +
                        participants.mapNotNull { (it["firebaseUID"] as? String)?.ifBlank { null } }
                    // Null values are dropped so the JSON copy does not hold them; it must stay in
                    // step with the participants array.
                    val json = JSONArray(participants.map { JSONObject(it.filterValues { v -> v != null }) })
                    tx.update(
                        ref, mapOf(
                            "participants" to participants,
                            "participantsJSON" to json.toString(),
                            "participantUIDs" to uids.distinct(),
                            "updatedAt" to Timestamp.now(),
                        ),
                    )
                    // The count is only logged; the caller gets true even when nobody was added.
                    ajoutes
                }.await()
            }.also { ajoutes ->
                Log.d(
                    "Selecteur",
                    "\uD83D\uDFE9 $ajoutes participant(s) ajoute(s) a ${evenementId.take(8)} — ecriture confirmee",
                )
            }
            // The timeout throws a CancellationException subclass; it is caught first below and
            // turned into false.
            true
        } catch (te: kotlinx.coroutines.TimeoutCancellationException) {
            Log.e(
                "Selecteur",
                "\uD83D\uDFE5 participants de ${evenementId.take(8)} : ecriture non confirmee (${te.message})",
            )
            false
        } catch (ce: kotlinx.coroutines.CancellationException) {
            // L'annulation doit remonter.
            throw ce
        } catch (e: Exception) {
            // Any other error, including an absent event, is reported as false rather than thrown.
            Log.e(
                "Selecteur",
                "\uD83D\uDFE5 participants de ${evenementId.take(8)} : ecriture non confirmee (${e.message})",
            )
            false
        }
    }
}
