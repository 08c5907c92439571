/*
 * Value type holding a band's identifier, display name, emoji and member count.
 */
package fr.fendaro.togezer.features.location

internal data class BandItem(
    val id: String,
    val name: String,
    val emoji: String,
    val memberCount: Int
)
