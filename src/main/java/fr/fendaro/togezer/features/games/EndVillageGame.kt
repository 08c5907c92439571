package fr.fendaro.togezer.features.games

/** Fin de partie : les villageois ont gagne. */
suspend fun endVillageGame(sid: String) = GameManager.endGame(sid, "village")
