/*
 * Holds one immutable message entry: an id, its text, and whether the user sent it.
 */
package fr.fendaro.togezer.features.detail

data class PlannerMessage(
    val id: String,
    val isUser: Boolean,
    val text: String
)
