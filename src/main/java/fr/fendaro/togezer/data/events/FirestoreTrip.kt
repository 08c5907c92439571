package fr.fendaro.togezer.data.events

import com.google.firebase.Timestamp

/**
 * Trip mirrored from Firestore, in a minimal shape (no nested arrays).
 */
data class FirestoreTrip(
    val id: String,
    val title: String,
    val startDate: Timestamp? = null,
    val endDate: Timestamp? = null,
    val destination: String? = null,
    val membersCount: Int = 0,
    val status: String = "draft",
    val organizerUID: String = ""
)
