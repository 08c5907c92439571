/*
 * Posts a join request for game g, using its "id" field in the path, then passes the games state
 * to loadBandGames.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun joinBandGame(bandId: String, g: JSONObject, scope: CoroutineScope, games: MutableState<List<JSONObject>>) {
    postJson("/api/bands/$bandId/games/${g.optString("id")}/join")
    loadBandGames(scope, bandId, games)
}
