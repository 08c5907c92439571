/*
 * Pairs an emoji and a label with a duration in milliseconds.
 */
package fr.fendaro.togezer.features.potes

data class DispoPreset(val emoji: String, val label: String, val durationMs: Long)
