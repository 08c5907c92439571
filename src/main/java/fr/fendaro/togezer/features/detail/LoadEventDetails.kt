/*
 * Fills a set of hoisted Compose states from an already fetched Firestore event document, using a
 * default for each missing field. If the document does not exist, it marks the event as not found,
 * clears loading and stops. For surprise events, it reads a secret subdocument whose non-null
 * fields override the public title, place, address and note. The loading flag is cleared last,
 * after every state has been written.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.MutableState

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.tasks.await

// Répartit les données du document de l'événement dans le state hoisté
internal suspend fun loadEventDetails(
    doc: DocumentSnapshot,
    db: FirebaseFirestore,
    EventID: String,
    introuvable: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    Title: MutableState<String>,
    DateTS: MutableState<Timestamp?>,
    Place: MutableState<String>,
    PlaceAddress: MutableState<String>,
    Note: MutableState<String>,
    emojI: MutableState<String>,
    thememeJi: MutableState<String>,
    OrganizerID: MutableState<String>,
    organizerNameStr: MutableState<String>,
    statut: MutableState<String>,
    isSurpriseValue: MutableState<Boolean>,
    heroID: MutableState<String>,
    heroNameValue: MutableState<String>,
    isOutdoorValue: MutableState<Boolean>,
    latitudeVal: MutableState<Double?>,
    longitudeVal: MutableState<Double?>,
    hasCagnotteValue: MutableState<Boolean>,
    enabledBlocksList: MutableState<List<String>>,
    contributionCategoriesList: MutableState<List<String>>,
    photoURLsList: MutableState<List<String>>,
    agendaItemsList: MutableState<List<String>>,
    Participans: MutableState<List<ParticipantUI>>
) {
    // Early exit leaves every other state at its previous value.
    if (!doc.exists()) { introuvable.value = true; isLoading.value = false; return }

    // These public values are written before the surprise block so that the secret values can
    // overwrite them afterwards.
    Title.value = doc.getString("title") ?: ""
    DateTS.value = doc.getTimestamp("date")
    Place.value = doc.getString("placeName") ?: ""
    PlaceAddress.value = doc.getString("placeAddress") ?: ""
    Note.value = doc.getString("note") ?: ""
    emojI.value = doc.getString("emoji") ?: "📅"
    thememeJi.value = doc.getString("theme") ?: ""
    OrganizerID.value = doc.getString("organizerFirebaseUID") ?: ""
    organizerNameStr.value = doc.getString("organizerName") ?: ""
    statut.value = doc.getString("status") ?: "scheduled"
    isSurpriseValue.value = doc.getBoolean("isSurprise") ?: false
    heroID.value = doc.getString("heroUID") ?: ""
    heroNameValue.value = doc.getString("heroName") ?: ""

    // En mode surprise, charge le contenu secret depuis events/{id}/surprise/secret
    if (isSurpriseValue.value) {
        // Any failure here other than cancellation is ignored, so the public values already set
        // stay in place.
        try {
            val secretDoc = db.collection("events").document(EventID)
                .collection("surprise").document("secret").get().await()
            if (secretDoc.exists()) {
                secretDoc.getString("title")?.let { Title.value = it }
                secretDoc.getString("placeName")?.let { Place.value = it }
                secretDoc.getString("placeAddress")?.let { PlaceAddress.value = it }
                secretDoc.getString("note")?.let { Note.value = it }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine propagates instead of being swallowed by
            // the generic catch below.
            throw e
        } catch (_: Exception) { }
    }

    isOutdoorValue.value = doc.getBoolean("isOutdoor") ?: false
    latitudeVal.value = doc.getDouble("placeLatitude")
    longitudeVal.value = doc.getDouble("placeLongitude")
    hasCagnotteValue.value = doc.getBoolean("hasCagnotte") ?: false
    // An absent or non-list value gives the five default blocks, but a stored empty list stays
    // empty.
    @Suppress("UNCHECKED_CAST")
    enabledBlocksList.value = (doc.get("enabledBlocks") as? List<String>)
        ?: listOf("chat", "reactions", "photos", "contributions", "sharedList")
    // Non-String elements are dropped, for example ["food", 3] gives ["food"].
    contributionCategoriesList.value = (doc.get("contributionCategories") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    photoURLsList.value = (doc.get("photoURLs") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    // Keeps only map entries with a String title, so [{title: "Dinner"}, "x", {time: 9}] gives
    // ["Dinner"].
    @Suppress("UNCHECKED_CAST")
    agendaItemsList.value = (doc.get("agendaItems") as? List<*>)?.mapNotNull {
        ((it as? Map<String, Any>)?.get("title")) as? String
    } ?: emptyList()

    // A missing participants field becomes an empty list, and entries that are not maps are
    // skipped.
    val rawP = (doc.get("participants") as? List<*> ?: emptyList<Any?>()).filterIsInstance<Map<*, *>>()
    // The initial is the uppercased first character of the name, so "léa" gives "L", and a missing
    // or empty name gives "?". firebaseUID may stay null.
    Participans.value = rawP.map { p ->
        ParticipantUI(
            name         = p["name"] as? String ?: "",
            rsvp         = p["rsvp"] as? String ?: "pending",
            firebaseUID  = p["firebaseUID"] as? String,
            initial      = (p["name"] as? String)?.firstOrNull()?.uppercase() ?: "?"
        )
    }

    // Set only after all fields, including any secret override, have been assigned.
    isLoading.value = false
}
