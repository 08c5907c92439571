package fr.fendaro.togezer.features.games

/**
 * Rôle affecté à un joueur durant une partie.
 */
data class GameRoleAssignment(
    val roleId: String,
    val roleName: String,
    val emoji: String,
    val team: Team
)
