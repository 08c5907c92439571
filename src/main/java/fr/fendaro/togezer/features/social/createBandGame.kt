/*
 * Posts a new game with the chosen gameType and a fixed maxPlayers of 12, hides the launch form,
 * then passes the games state to loadBandGames.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun createBandGame(bandId: String, gameType: MutableState<String>, showLaunch: MutableState<Boolean>, scope: CoroutineScope, games: MutableState<List<JSONObject>>) {
    postJson("/api/bands/$bandId/games", JSONObject().put("gameType", gameType.value).put("maxPlayers", 12))
    showLaunch.value = false
    loadBandGames(scope, bandId, games)
}
