/*
 * Holds one comment's id, author name, text and optional Firebase timestamp.
 */
package fr.fendaro.togezer.features.pulse

import com.google.firebase.Timestamp

data class PulseComment(
    val id: String,
    val authorName: String,
    val text: String,
    val date: Timestamp? = null
)
