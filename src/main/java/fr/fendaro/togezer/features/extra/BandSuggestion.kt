/*
 * Holds one suggestion's name and emoji; description defaults to an empty string.
 */
package fr.fendaro.togezer.features.extra

data class BandSuggestion(
    val name: String,
    val emoji: String,
    val description: String = "",
)
