package fr.fendaro.togezer.data.events

import com.google.firebase.Timestamp

/** Nuit (group celebration) mirrored from Firestore. */
data class FirestoreNT(
    val id: String,
    val title: String,
    val kind: String = "",
    val kindEmoji: String = "💍",
    val startDate: Timestamp? = null,
    val status: String = "draft",
    val primaryOrganizer: String = "",
    val themeColor: String = "#6C5CE7"
)
