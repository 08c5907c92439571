/*
 * Describes one badge, with unlocked as a flag beside its display text.
 */
package fr.fendaro.togezer.features.extra

data class BandBadge(val id: String, val emoji: String, val title: String, val description: String, val unlocked: Boolean)
