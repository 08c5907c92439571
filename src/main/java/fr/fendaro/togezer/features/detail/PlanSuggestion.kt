/*
 * Holds a suggested plan, all five fields being required plain strings.
 */
package fr.fendaro.togezer.features.detail

data class PlanSuggestion(
    val title: String,
    val date: String,
    val place: String,
    val description: String,
    val type: String
)
