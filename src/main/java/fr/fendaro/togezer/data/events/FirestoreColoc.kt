package fr.fendaro.togezer.data.events

/** Colocation mirrored from Firestore. */
data class FirestoreColoc(
    val id: String,
    val name: String,
    val membersCount: Int = 0,
    val organizerUID: String = "",
    val balance: Double = 0.0
)
