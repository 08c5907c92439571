/*
 * Enumerates the phases a game can be in, from setup to game over.
 */
package fr.fendaro.togezer.features.games

enum class BOTCPhase {
    SETUP, DISTRIBUTION, FIRST_NIGHT, DAY, NIGHT, NOMINATION, GAME_OVER
}
