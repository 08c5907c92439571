package fr.fendaro.togezer.features.games

/**
 * Définition d'un jeu disponible.
 *
 * @param id Identifiant unique du jeu
 * @param nameFR Nom du jeu en français
 * @param nameEN Nom du jeu en anglais
 * @param emoji Emoji représentatif du jeu
 * @param minPlayers Nombre minimum de joueurs
 * @param maxPlayers Nombre maximum de joueurs
 * @param descFR Description courte du jeu en français
 * @param descEN Description courte du jeu en anglais
 */
data class GameDef(
    val id: String,
    val nameFR: String,
    val nameEN: String,
    val emoji: String,
    val minPlayers: Int,
    val maxPlayers: Int,
    val descFR: String,
    val descEN: String
)
