package fr.fendaro.togezer.features.games

/**
 * Définition d'un rôle de jeu social.
 */
data class GameRoleDef(
    val id: String,
    val name: String,
    val team: Team,
    val description: String,
    val emoji: String,
    val hasNightAction: Boolean = false
)
