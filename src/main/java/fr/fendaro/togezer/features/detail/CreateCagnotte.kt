package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await

/**
 * Crée la cagnotte d'un événement dans events/{eventId}.cagnotte {title, targetAmount, contributions},
 * la forme que lisent le Pot commun (EventsRepository.parseCagnotte) et le détail de l'événement.
 */
suspend fun createCagnotte(
    uid: String,
    displayName: String,
    eventId: String,
    onCreated: () -> Unit,
    title: MutableState<String>,
    description: MutableState<String>,
    goal: MutableState<String>
) {
    val data = hashMapOf(
        "title" to title.value.trim(),
        "description" to description.value.trim(),
        "targetAmount" to (goal.value.replace(',', '.').toDoubleOrNull() ?: 0.0),
        "creatorUID" to uid,
        "creatorName" to displayName,
        "contributions" to emptyList<Any>(),
        "createdAt" to FieldValue.serverTimestamp()
    )
    // onCreated runs only once the write completes; if it fails, await throws and onCreated is
    // skipped.
    db.collection("events").document(eventId).update(mapOf("cagnotte" to data, "hasCagnotte" to true)).await()
    onCreated()
}
