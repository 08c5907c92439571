/*
 * Maps an event plan draft to and from documents in the Firestore "events" collection, and changes
 * an event's lifecycle flags: confirmed, orchestrating, cancelled, restored or deleted. Saving
 * serializes with toFirestoreMap and then either creates the document or merges an edit inside a
 * transaction that rebuilds the participant fields from the stored document. Loading reverses the
 * serialization and fills a default for each missing field. Cancelling and deleting first set
 * isCancelled, then post a critical system message to the event conversation; a delete runs only
 * after that message has gone out.
 */
package fr.fendaro.togezer.data.plans

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import fr.fendaro.togezer.data.events.ParticipantsEvenement
import fr.fendaro.togezer.model.EventParticipant
import fr.fendaro.togezer.model.PlanBlocInstance
import fr.fendaro.togezer.model.PlanDraft
import fr.fendaro.togezer.model.nouvelIdentifiantDocument
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

// Message systeme critique envoyé dans la conversation de l'événement
private suspend fun sendCriticalEventMessage(eventId: String, text: String, reason: String?): Boolean {
    // A blank or null reason leaves the text as is. Otherwise the reason goes on a second line
    // after "Motif :".
    val content = if (reason.isNullOrBlank()) text else "$text\nMotif : $reason"
    // The result is whatever Boolean the chat store's send returns. The cancel and delete flows
    // below branch on it.
    return fr.fendaro.togezer.data.tchatgz.TchatGZStore.send(
        fr.fendaro.togezer.model.tchatgz.TchatGZMessage(
            text = content,
            author = fr.fendaro.togezer.model.tchatgz.MessageAuthor.System,
            contextRef = fr.fendaro.togezer.model.tchatgz.MessageContext.conversationEvenement(eventId),
            isCritical = true
        )
    )
}
private const val TAG = "PlanDraftFirestore"
/**
 * Every read and write in this file uses this one collection, with the event id as the document
 * id.
 */
private const val COLLECTION_EVENTS = "events"

/**
 * Sérialise un `PlanDraft` pour `events/{id}` avec `status: "scheduled"`.
 */
fun PlanDraft.toFirestoreMap(): HashMap<String, Any?> {
    // Null participant fields are stored with fixed defaults: firebaseUID and accountUUID become
    // "" and rsvp becomes "pending". After a reload, these come back as "" and "pending" rather
    // than null.
    val participantsMap = participants.map { p ->
        mapOf<String, Any?>(
            "id" to p.id,
            "name" to p.name,
            "contact" to p.contact,
            "firebaseUID" to (p.firebaseUID ?: ""),
            "accountUUID" to (p.accountUUID ?: ""),
            "rsvp" to (p.rsvp ?: "pending"),
            "rsvpAt" to p.rsvpAt,
            "isOrganizer" to p.isOrganizer
        )
    }
    // The participant list and the participantUIDs written below both come from this result, not
    // straight from participantsMap.
    val champsParticipants = ParticipantsEvenement.champsCreation(participantsMap, organizerFirebaseUID, organizerName)

    // Each bloc keeps only its id, its string values and its prefill flag.
    // loadPlanDraftFromFirestore reads back exactly these three keys.
    val blocsMap = blocs.map { b ->
        mapOf<String, Any?>(
            "id" to b.id,
            "values" to b.values,
            "wasPrefilled" to b.wasPrefilled
        )
    }

    // La note d'un bloc que le détail de l'événement lit sous son propre champ.
    fun noteDuBloc(id: String) = blocs.firstOrNull { it.id == id }?.values?.get("note")?.trim().orEmpty()

    // Each call stamps both createdAt and updatedAt with the current time. On an edit,
    // saveToFirestore drops createdAt so the stored creation time is kept.
    return hashMapOf(
        "title" to title,
        "summary" to summary,
        "note" to note,
        "origin" to origin,
        "destination" to destination,
        "theme" to theme,
        "hostName" to hostName,
        "placeName" to placeName,
        "placeAddress" to placeAddress,
        "placeLatitude" to placeLatitude,
        "placeLongitude" to placeLongitude,
        "googlePlaceId" to googlePlaceId,
        "date" to Timestamp(date),
        "endDate" to endDate?.let { Timestamp(it) },
        "dateIsTBD" to dateIsTBD,
        "isConfirmed" to isConfirmed,
        "isOrchestrating" to isOrchestrating,
        "isCancelled" to isCancelled,
        "cancelReason" to cancelReason,
        "organizerID" to organizerID,
        "organizerName" to organizerName,
        "organizerFirebaseUID" to (organizerFirebaseUID ?: ""),
        "coOrganizerUIDs" to coOrganizerUIDs,
        "bandeID" to bandeID,
        "participants" to champsParticipants.participants,
        "participantsJSON" to fr.fendaro.togezer.data.events.OrganisateurSession.participantsJSON(champsParticipants.participants),
        "participantUIDs" to champsParticipants.participantUIDs,
        "photoURLs" to photoURLs,
        "isHomeParty" to isHomeParty,
        "isOutdoor" to isOutdoor,
        "contributionCategories" to contributionCategories.ifEmpty { noteDuBloc("contributions").split(",").map { it.trim() }.filter { it.isNotEmpty() } },
        "agendaItems" to noteDuBloc("agenda").takeIf { it.isNotEmpty() }?.let { listOf(mapOf("title" to it)) }.orEmpty(),
        "schemaID" to schemaID,
        "emoji" to "📅",
        "status" to "scheduled",
        "blocs" to blocsMap,
        "dismissedBlocs" to dismissedBlocs.toList(),
        // Le fil et les réactions sont ceux de tout événement ; les autres blocs sont ceux du composeur.
        "enabledBlocks" to (listOf("chat", "reactions") + blocs.map { it.id }).distinct(),
        "createdAt" to Timestamp.now(),
        "updatedAt" to Timestamp.now(),
        "platform" to "android"
    )
}

/**
 * Persiste le PlanDraft dans Firestore.
 *  - Si `editingEventID` est null, crée un nouveau doc avec un ID généré.
 *  - Sinon, met à jour le doc existant identifié par `editingEventID`.
 * Renvoie l'id du document écrit.
 */
suspend fun PlanDraft.saveToFirestore(): String {
    // Edits go to editingEventID. Creations get a freshly generated id.
    val db = FirebaseFirestore.getInstance()
    val targetId = editingEventID ?: nouvelIdentifiantDocument()
    // default organisateur from setup (only when creating)
    val setup = fr.fendaro.togezer.data.events.OrganisateurSession.lire()
    // The session defaults apply only when creating. organizerFirebaseUID always takes the session
    // uid, and organizerName takes the session name only when the draft's name is blank. Edits
    // keep the draft's organizer fields unchanged.
    val finalDraft = if (editingEventID == null && setup != null) {
        val resolvedName = if (organizerName.isBlank()) setup.nom else organizerName
        copy(organizerName = resolvedName, organizerFirebaseUID = setup.uid)
    } else this
    // The serialized map is filled in further on: "id" is added here, and cagnotte fields are
    // added on creation.
    val data = finalDraft.toFirestoreMap()
    data["id"] = targetId

    return try {
        if (editingEventID != null) {
            val ref = db.collection(COLLECTION_EVENTS).document(targetId)
            // These keys are never taken from the local draft on an edit. They come from the
            // stored document inside the transaction instead, so the participant list is never
            // replaced by the editor's copy.
            val identite = setOf("participants", "participantsJSON", "participantUIDs", "createdAt")
            // Besides the identity keys, the filter drops organizerName and organizerFirebaseUID
            // when the draft holds null or blank for them. The merge then keeps the stored
            // organizer instead of overwriting it with an empty string.
            val resteEdition = data.filterKeys { cle ->
                if (cle in identite) return@filterKeys false
                if ((cle == "organizerName" || cle == "organizerFirebaseUID")) {
                    val serveur = data[cle] as? String
                    if (serveur.isNullOrBlank()) return@filterKeys false
                }
                true
            }
            // The transaction is bounded at 15 seconds. A timeout throws
            // TimeoutCancellationException, which is a CancellationException, so the first catch
            // rethrows it without the error log.
            withTimeout(15_000) {
                // Reading the document and writing it in one transaction means the participant
                // fields are rebuilt from the latest stored state. The transaction may retry if
                // the document changes meanwhile.
                db.runTransaction { transaction ->
                    val snapshot = transaction.get(ref)
                    // When the document exists, the participant fields are recomputed from what is
                    // stored and from the session uid and name. createdAt then stays out of the
                    // write, so the stored value survives the merge.
                    val identiteServeur: Map<String, Any?> = if (snapshot.exists()) {
                        val recus = fr.fendaro.togezer.data.events.OrganisateurSession.lireParticipants(
                            snapshot.get("participants"),
                            snapshot.getString("participantsJSON")
                        )
                        // Non-string entries in the stored UID list are skipped, and a missing
                        // list counts as empty.
                        val recusUIDs = (snapshot.get("participantUIDs") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                        val organisateur = snapshot.getString("organizerFirebaseUID")
                        val uidLocal = setup?.uid
                        // The stored organizer name wins. The session name is used only when the
                        // stored one is missing or blank.
                        val nomOrganisateur = snapshot.getString("organizerName")
                            ?.takeIf { it.isNotBlank() }
                            ?: setup?.nom
                        val champs = fr.fendaro.togezer.data.events.ParticipantsEvenement.champsModification(
                            stockes = recus,
                            uidsStockes = recusUIDs,
                            organisateurStocke = organisateur,
                            uidSession = uidLocal,
                            nom = nomOrganisateur
                        )
                        mapOf(
                            "participants" to champs.participants,
                            "participantsJSON" to fr.fendaro.togezer.data.events.OrganisateurSession.participantsJSON(champs.participants),
                            "participantUIDs" to champs.participantUIDs
                        )
                    } else {
                        // If the document was deleted or never existed, the locally serialized
                        // participant fields and createdAt are written instead. The merge below
                        // then effectively creates it.
                        data.filterKeys { it in identite }
                    }
                    // resteEdition and identiteServeur share no keys, so the order of the sum does
                    // not matter. The merge leaves any stored field that is not listed untouched,
                    // including a cagnotte opened at creation.
                    transaction.set(ref, resteEdition + identiteServeur, SetOptions.merge())
                }.await()
            }
            Log.d(TAG, "🟩 PlanDraft updated : $targetId (${blocs.size} blocs)")
        } else {
            // Création simple — pas de merge, le doc n'existe pas encore.
            // L'objectif du bloc Cagnotte ouvre la cagnotte de l'événement, celle que le détail et le Pot commun lisent.
            blocs.firstOrNull { it.id == "cagnotte" }?.values?.get("targetAmount")?.replace(',', '.')?.trim()?.toDoubleOrNull()?.let { objectif ->
                data["cagnotte"] = mapOf("title" to title, "targetAmount" to objectif, "creatorUID" to (finalDraft.organizerFirebaseUID ?: ""),
                    "creatorName" to finalDraft.organizerName, "contributions" to emptyList<Any>())
                data["hasCagnotte"] = true
            }
            // A plain set with no merge replaces any document already at this id.
            db.collection(COLLECTION_EVENTS).document(targetId).set(data).await()
            Log.d(TAG, "🟩 PlanDraft created : $targetId (${blocs.size} blocs)")
        }
        // On success the written id is returned. Every failure is rethrown to the caller rather
        // than mapped to a value.
        targetId
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "🟥 saveToFirestore failed : ${e.message}", e)
        throw e
    }
}

/**
 * Charge un PlanDraft depuis Firestore par son id.
 * Renvoie null si le document n'existe pas ou si la lecture échoue.
 */
suspend fun loadPlanDraftFromFirestore(eventId: String): PlanDraft? {
    val db = FirebaseFirestore.getInstance()
    return try {
        // Unlike saving, every failure here, missing document included, yields null rather than an
        // exception. Cancellation is still rethrown.
        val doc = db.collection(COLLECTION_EVENTS).document(eventId).get().await()
        if (!doc.exists()) {
            Log.w(TAG, "⚠️ loadPlanDraftFromFirestore : document $eventId introuvable")
            return null
        }
        val snapshot = doc.data ?: return null

        // Participants
        @Suppress("UNCHECKED_CAST")
        val participantsRaw = snapshot["participants"] as? List<Map<String, Any?>> ?: emptyList()
        // A participant with no stored id gets a random UUID, so its id changes from one load to
        // the next.
        val participants = participantsRaw.map { m ->
            EventParticipant(
                id = m["id"] as? String ?: UUID.randomUUID().toString(),
                name = m["name"] as? String ?: "",
                contact = m["contact"] as? String ?: "",
                firebaseUID = m["firebaseUID"] as? String,
                accountUUID = m["accountUUID"] as? String,
                rsvp = m["rsvp"] as? String,
                rsvpAt = m["rsvpAt"] as? Timestamp,
                isOrganizer = (m["isOrganizer"] as? Boolean) ?: false
            )
        }

        // Blocs
        @Suppress("UNCHECKED_CAST")
        val blocsRaw = snapshot["blocs"] as? List<Map<String, Any?>> ?: emptyList()
        // Every bloc value is turned into a string. A null value becomes "", and a number such as
        // 12.5 becomes "12.5".
        val blocs = blocsRaw.map { m ->
            @Suppress("UNCHECKED_CAST")
            val rawValues = m["values"] as? Map<String, Any?> ?: emptyMap()
            PlanBlocInstance(
                id = m["id"] as? String ?: "",
                values = rawValues.mapValues { it.value?.toString().orEmpty() },
                wasPrefilled = (m["wasPrefilled"] as? Boolean) ?: false
            )
        }

        // The list elements are not checked here, and the set removes duplicates.
        @Suppress("UNCHECKED_CAST")
        val dismissedBlocs = (snapshot["dismissedBlocs"] as? List<String> ?: emptyList()).toSet()

        // editingEventID is set to the loaded id, so saving this draft takes the transactional
        // edit path rather than creating a new document.
        PlanDraft(
            editingEventID = eventId,
            schemaID = snapshot["schemaID"] as? String ?: "autre",
            title = snapshot["title"] as? String ?: "",
            summary = snapshot["summary"] as? String,
            note = snapshot["note"] as? String ?: "",
            origin = snapshot["origin"] as? String,
            destination = snapshot["destination"] as? String,
            placeName = snapshot["placeName"] as? String ?: "",
            placeAddress = snapshot["placeAddress"] as? String,
            placeLatitude = (snapshot["placeLatitude"] as? Number)?.toDouble(),
            placeLongitude = (snapshot["placeLongitude"] as? Number)?.toDouble(),
            googlePlaceId = snapshot["googlePlaceId"] as? String,
            date = (snapshot["date"] as? Timestamp)?.toDate() ?: Date(),
            endDate = (snapshot["endDate"] as? Timestamp)?.toDate(),
            dateIsTBD = (snapshot["dateIsTBD"] as? Boolean) ?: false,
            isConfirmed = (snapshot["isConfirmed"] as? Boolean) ?: (snapshot["isLaunched"] as? Boolean) ?: false,
            isOrchestrating = (snapshot["isOrchestrating"] as? Boolean) ?: false,
            isCancelled = (snapshot["isCancelled"] as? Boolean) ?: false,
            cancelReason = snapshot["cancelReason"] as? String,
            organizerID = snapshot["organizerID"] as? String ?: UUID.randomUUID().toString(),
            organizerName = snapshot["organizerName"] as? String ?: "",
            organizerFirebaseUID = snapshot["organizerFirebaseUID"] as? String,
            coOrganizerUIDs = (snapshot["coOrganizerUIDs"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            bandeID = snapshot["bandeID"] as? String,
            participants = participants,
            photoURLs = (snapshot["photoURLs"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            isHomeParty = (snapshot["isHomeParty"] as? Boolean) ?: false,
            isOutdoor = (snapshot["isOutdoor"] as? Boolean) ?: false,
            theme = snapshot["theme"] as? String,
            hostName = snapshot["hostName"] as? String,
            contributionCategories = (snapshot["contributionCategories"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            blocs = blocs,
            dismissedBlocs = dismissedBlocs
        )
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "🟥 loadPlanDraftFromFirestore($eventId) failed : ${e.message}", e)
        null
    }
}

/**
 * Récupère l'id + titre du premier événement confirmé dont l'utilisateur est l'organisateur,
 * ni annulé ni déjà en orchestration.
 * Renvoie null si aucun.
 */
suspend fun firstStartableEvent(uid: String): Pair<String, String>? {
    // The query matches only the uid and isConfirmed. The other two conditions are checked on the
    // client, and documents missing isCancelled or isOrchestrating count as eligible.
    return try {
        val db = FirebaseFirestore.getInstance()
        val snapshot = db.collection(COLLECTION_EVENTS)
            .whereEqualTo("organizerFirebaseUID", uid)
            .whereEqualTo("isConfirmed", true)
            .get()
            .await()
        // The pick is the first eligible document in the order the query returns them. Failures
        // give null, the same result as no match.
        val doc = snapshot.documents.firstOrNull { d ->
            (d.get("isCancelled") as? Boolean) != true &&
                (d.get("isOrchestrating") as? Boolean) != true
        }
        // A missing title falls back to the generic label that the cancel functions also use by
        // default.
        doc?.let { it.id to (it.getString("title") ?: "L événement") }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "🟥 [firstStartableEvent] failed", e)
        null
    }
}

/**
 * Passe l'événement en orchestration (isOrchestrating = true).
 */
suspend fun startOrchestration(eventId: String): Boolean {
    // Firestore's update fails on a missing document, so an unknown id returns false rather than
    // creating the document.
    val db = FirebaseFirestore.getInstance()
    return try {
        db.collection(COLLECTION_EVENTS).document(eventId)
            .update("isOrchestrating", true)
            .await()
        Log.d(TAG, "🟩 [StartOrchestration] isOrchestrating=true pour $eventId")
        true
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "🟥 [StartOrchestration] failed", e)
        false
    }
}

// Marque l'événement annulé dans Firestore :
// isCancelled=true + cancelReason si un motif est fourni.
private suspend fun marquerAnnule(eventId: String, reason: String?): Boolean {
    // Shared first step of cancelEvent and deleteEventPermanently. Both stop with ECHEC when it
    // returns false.
    return try {
        val db = FirebaseFirestore.getInstance()
        val data = mutableMapOf<String, Any?>("isCancelled" to true)
        // A blank or null reason leaves any earlier cancelReason in place. Only a non-blank reason
        // overwrites it.
        if (!reason.isNullOrBlank()) data["cancelReason"] = reason
        db.collection(COLLECTION_EVENTS).document(eventId)
            .update(data)
            .await()
        Log.d(TAG, "🟩 [CancelEvent] isCancelled=true pour $eventId")
        true
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "🟥 [CancelEvent] failed", e)
        false
    }
}

// Suspend l'événement puis prévient les invités par un message système critique
// (isCriticalSystem=true).
suspend fun cancelEvent(eventId: String, reason: String?, eventTitle: String = "L événement"): IssueAnnulation {
    // The result has three outcomes. ECHEC means nothing changed; SUSPENDU_SANS_PREVENIR means the
    // flag is set but the guests were not messaged; FAIT means both steps succeeded.
    if (!marquerAnnule(eventId, reason)) return IssueAnnulation.ECHEC
    val text = "⏸️ $eventTitle — événement suspendu par l organisateur. Une nouvelle date pourra être proposée."
    // The same reason goes into the message, after the Motif label, as was stored in cancelReason.
    val envoye = sendCriticalEventMessage(eventId, text, reason)
    if (!envoye) Log.e(TAG, "🟥 [CancelEvent] suspendu, mais le message aux invites n'est pas parti : $eventId")
    return if (envoye) IssueAnnulation.FAIT else IssueAnnulation.SUSPENDU_SANS_PREVENIR
}

// Annulation définitive. Message final avant toute suppression ; si le message
// n'est pas parti, l'événement reste suspendu et n'est pas supprimé.
suspend fun deleteEventPermanently(eventId: String, reason: String?, eventTitle: String = "L événement"): IssueAnnulation {
    // The sequence is: mark cancelled, send the final message, wait, then delete. Each failure
    // stops at the last state reached.
    if (!marquerAnnule(eventId, reason)) return IssueAnnulation.ECHEC
    val text = "❌ $eventTitle — événement annulé définitivement par l organisateur."
    val envoye = sendCriticalEventMessage(eventId, text, reason)
    // Without the message, the document stays marked cancelled and is never deleted.
    if (!envoye) {
        Log.e(TAG, "🟥 [DeletePermanently] message non parti : $eventId reste suspendu, non supprime")
        return IssueAnnulation.SUSPENDU_SANS_PREVENIR
    }
    // Léger délai (3 s) avant la suppression.
    kotlinx.coroutines.delay(3_000)
    return try {
        // A failed delete after the message leaves the event marked cancelled, and the result
        // reports PREVENUS_NON_SUPPRIME.
        FirebaseFirestore.getInstance().collection(COLLECTION_EVENTS).document(eventId).delete().await()
        Log.d(TAG, "🟩 [DeletePermanently] event supprime : $eventId")
        IssueAnnulation.FAIT
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "🟥 [DeletePermanently] invites prevenus, suppression echouee : $eventId", e)
        IssueAnnulation.PREVENUS_NON_SUPPRIME
    }
}

// Rétablit un événement annulé (isCancelled=false, cancelReason=null).
// Symétrique de marquerAnnule.
suspend fun uncancelEvent(eventId: String): Boolean {
    val db = FirebaseFirestore.getInstance()
    return try {
        db.collection(COLLECTION_EVENTS).document(eventId)
            .update(mapOf<String, Any?>("isCancelled" to false, "cancelReason" to null))
            .await()
        Log.d(TAG, "🟩 [UncancelEvent] retabli pour $eventId")
        true
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "🟥 [UncancelEvent] failed", e)
        false
    }
}

/**
 * Confirme l'événement dans Firestore (isConfirmed = true).
 */
suspend fun launchPlanDraft(eventId: String): Boolean {
    // Only isConfirmed changes here. isOrchestrating and isCancelled are left as stored, and a
    // missing document returns false.
    val db = FirebaseFirestore.getInstance()
    return try {
        db.collection(COLLECTION_EVENTS).document(eventId)
            .update("isConfirmed", true)
            .await()
        Log.d(TAG, "🟩 [Confirm] Firestore isConfirmed=true persiste pour $eventId")
        true
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "🟥 [Launch] Firestore update failed", e)
        false
    }
}
