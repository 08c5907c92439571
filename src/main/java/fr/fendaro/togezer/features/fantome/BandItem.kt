/*
 * Immutable value holding an identifier, display name and emoji, compared by all three.
 */
package fr.fendaro.togezer.features.fantome

data class BandItem(
    val id: String,
    val name: String,
    val emoji: String
)
