/*
 * Holds a partner's display name, category, status text and emoji.
 */
package fr.fendaro.togezer.features.extra

data class ProPartner(val name: String, val category: String, val status: String, val emoji: String = "🏪")
