package fr.fendaro.togezer.features.games

/**
 * Joueur en partie de jeu social.
 * Le rôle et l'état de vie sont modifiables.
 */
data class GamePlayer(
    val uid: String,
    val name: String,
    var role: String = "",
    var isAlive: Boolean = true
)
