/*
 * Holds one comment's author, text and optional Firebase timestamp; every field has a default, so
 * it can be built with no arguments.
 */
package fr.fendaro.togezer.features.social

import com.google.firebase.Timestamp

data class PulseComment(
    val uid: String = "",
    val displayName: String = "",
    val text: String = "",
    val timestamp: Timestamp? = null
)
