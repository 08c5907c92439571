package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await

suspend fun createCagnotte(
    uid: String,
    displayName: String,
    eventId: String?,
    onCreated: () -> Unit,
    title: MutableState<String>,
    description: MutableState<String>,
    goal: MutableState<String>
) {
    val data = hashMapOf(
        "title" to title.value.trim(),
        "description" to description.value.trim(),
        "goal" to (goal.value.toDoubleOrNull() ?: 0.0),
        "collected" to 0.0,
        "creatorUID" to uid,
        "creatorName" to displayName,
        "eventId" to (eventId ?: ""),
        "contributions" to emptyList<Any>(),
        "createdAt" to FieldValue.serverTimestamp()
    )
    // onCreated runs only once the write completes; if it fails, await throws and onCreated is
    // skipped.
    db.collection("cagnottes").add(data).await()
    onCreated()
}
