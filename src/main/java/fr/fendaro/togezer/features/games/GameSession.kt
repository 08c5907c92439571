/*
 * Immutable snapshot of one game session; besides the three ids every field has a default, so a
 * fresh session sits in LOBBY at round 0 with no players or votes.
 */
package fr.fendaro.togezer.features.games

data class GameSession(
    val id: String,
    val gameId: String,
    val eventId: String,
    val phase: GamePhase = GamePhase.LOBBY,
    val round: Int = 0,
    val masterUID: String = "",
    val playerUIDs: List<String> = emptyList(),
    val aliveUIDs: List<String> = emptyList(),
    val dayVotes: Map<String, String> = emptyMap(),
    val winningTeam: String? = null,
    val location: String? = null,
)
