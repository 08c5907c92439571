/*
 * Holds one BOTC player's state. The name and role are fixed, while the status flags and notes can
 * change in place.
 */
package fr.fendaro.togezer.features.games

data class BOTCPlayer(
    val name: String,
    val role: BOTCRole? = null,
    var isAlive: Boolean = true,
    var isNominated: Boolean = false,
    var hasVoted: Boolean = false,
    var poisoned: Boolean = false,
    var drunkened: Boolean = false,
    var notes: String = "",
)
