/*
 * Draws one entry of a game's item list as a clickable rounded surface that shows how many day
 * votes the entry has. The row is tinted when the current user's vote already names this entry,
 * and a click goes to a GamePlayVoteClick built from the scope, session id and entry.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.Error
import kotlinx.coroutines.CoroutineScope

class GamePlayItemContent(
    private val items: List<String>,
    private val session: GameSession,
    private val myUid: String,
    private val scope: CoroutineScope,
    private val sessionId: String,
    private val gameDef: GameDefinition,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val item = items[index]
        val voted = session.dayVotes[myUid] == item
        // With dayVotes {a:"X", b:"X", c:"Y"}, entry "X" gets a count of 2.
        val voteCount = session.dayVotes.values.count { it == item }
        // The click handler is remembered with scope, sessionId and entry as keys, so it is
        // rebuilt only when one of them changes.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(scope, sessionId, item) { GamePlayVoteClick(scope, sessionId, item) }),
            shape = RoundedCornerShape(10.dp),
            // The current user's own vote is highlighted
            color = if (voted) Error.copy(alpha = 0.15f) else Color.White.copy(alpha = 0.04f),
            content = GamePlayVoteContent(
                gameDef = gameDef,
                item = item,
                voteCount = voteCount,
            ),
        )
    }
}
