/*
 * Lists the phases of a game, each with a French display label.
 */
package fr.fendaro.togezer.features.games

/**
 * Phases d'une partie.
 */
enum class GamePhase(val label: String) {
    LOBBY("Lobby"),
    NIGHT("Nuit"),
    DAY("Jour"),
    VOTE("Vote"),
    ENDED("Terminé")
}
