/*
 * Holds one member's id, name, emoji and online status, compared by value.
 */
package fr.fendaro.togezer.features.social

data class SalonMember(
    val id: String,
    val name: String,
    val emoji: String,
    val isOnline: Boolean
)
