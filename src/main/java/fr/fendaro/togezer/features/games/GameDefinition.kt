package fr.fendaro.togezer.features.games

import androidx.compose.ui.graphics.Color

/**
 * Declarative game definition.
 */
data class GameDefinition internal constructor(
    val id: String,
    val name: String,
    val emoji: String,
    val minPlayers: Int,
    val maxPlayers: Int,
    val hasNightPhase: Boolean,
    val roles: List<GameRoleDef>,
    val shortDescription: String,
    val color: Color,
)
