/*
 * Bundles an id, a display label and an emoji for one option.
 */
package fr.fendaro.togezer.features.ai

data class ArbitreOption(
    val id: String,
    val label: String,
    val emoji: String,
)
