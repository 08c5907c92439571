/*
 * Immutable value pairing a suggested user's uid and name with an integer score and a reason text.
 */
package fr.fendaro.togezer.features.social

data class DNASuggestion(
    val uid: String,
    val name: String,
    val score: Int,
    val reason: String,
)
