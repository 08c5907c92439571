/*
 * Pairs an emoji with a text label as one immutable value compared by content.
 */
package fr.fendaro.togezer.features.detail

data class ReactionOption(
    val emoji: String,
    val label: String
)
