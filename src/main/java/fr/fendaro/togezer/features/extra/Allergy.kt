/*
 * Holds one allergy entry with its id, name, emoji and category.
 */
package fr.fendaro.togezer.features.extra

data class Allergy(
    val id: String,
    val name: String,
    val emoji: String,
    val category: String
)
