/*
 * Describes a role that cannot change; nightOrder falls back to 99 when not given.
 */
package fr.fendaro.togezer.features.games

data class BOTCRole(
    val id: String,
    val name: String,
    val emoji: String,
    val team: String,
    val ability: String,
    val nightOrder: Int = 99
)
