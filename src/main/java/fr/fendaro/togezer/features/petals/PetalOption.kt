/*
 * As a data class, two instances are equal only when id, emoji and label all match.
 */
package fr.fendaro.togezer.features.petals

data class PetalOption(
    val id: String,
    val emoji: String,
    val label: String,
)
