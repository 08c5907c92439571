/*
 * Holds one leisure event's fields, with defaults for every field except id and title, and answers
 * which feature blocks are turned on by checking enabledBlocks.
 */
package fr.fendaro.togezer.data.events

import com.google.firebase.Timestamp

/** Leisure event mirrored from Firestore. */
data class FirestoreEvent(
    val id: String,
    val title: String,
    val date: Timestamp? = null,
    val location: String? = null,
    val membersCount: Int = 0,
    val status: String = "scheduled",
    val organizerFirebaseUID: String = "",
    val emoji: String = "📅",
    val isCagnotteOnly: Boolean = false,
    val cagnotteJSON: String? = null,
    val enabledBlocks: List<String> = listOf("chat", "reactions", "photos", "contributions", "sharedList"),
    val isConfirmed: Boolean = false,
    val isCancelled: Boolean = false,
    val isOrchestrating: Boolean = false
) {
    /**
     * Exact, case-sensitive match against enabledBlocks: with the default list, hasBlock("chat")
     * is true and hasBlock("Chat") is false, and an empty list makes every check false.
     */
    fun hasBlock(block: String): Boolean = enabledBlocks.contains(block)
}
