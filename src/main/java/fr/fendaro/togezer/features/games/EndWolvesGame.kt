package fr.fendaro.togezer.features.games

/** Fin de partie : les loups ont gagne. */
suspend fun endWolvesGame(sid: String) = GameManager.endGame(sid, "loups")
