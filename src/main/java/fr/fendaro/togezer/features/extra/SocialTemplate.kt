/*
 * Immutable record of an id, emoji, label and text, compared by value.
 */
package fr.fendaro.togezer.features.extra

data class SocialTemplate(val id: String, val emoji: String, val label: String, val text: String)
