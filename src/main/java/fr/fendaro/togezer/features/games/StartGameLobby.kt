package fr.fendaro.togezer.features.games

import android.content.Context
import android.widget.Toast

/** Lance la partie depuis le lobby : distribue les roles, avertit s'il manque des joueurs. */
suspend fun startGameLobby(
    sid: String,
    game: GameDefinition,
    context: Context,
) {
    // A false result means roles were not handed out; the only feedback is a short toast.
    val started = GameManager.distributeRoles(sid, game)
    if (!started) {
        Toast.makeText(context, "Pas assez de joueurs", Toast.LENGTH_SHORT).show()
    }
}
