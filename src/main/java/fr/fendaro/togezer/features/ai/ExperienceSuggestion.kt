/*
 * Holds one suggested experience with a price and an optional url.
 */
package fr.fendaro.togezer.features.ai

data class ExperienceSuggestion(
    val title: String,
    val description: String,
    val category: String,
    val price: Double,
    val url: String?
)
