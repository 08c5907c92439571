/*
 * Renders one poll as a card: a bold title line, one tappable row per option with its share as a
 * whole percentage, and a footer that depends on whether the poll is open and who created it. The
 * signed-in user's uid is read on each composition to highlight their vote and to decide whether
 * the close action appears. Votes leave through the callback as option ids, while closing is sent
 * straight to the poll service.
 */
package fr.fendaro.togezer.features.quickpoll

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch

/** Une option de sondage rapide. */
data class PollOption(val id: String, val text: String)

/**
 * Carte d'un sondage rapide, sous la forme appelée par le code Compose abaissé des listes
 * (`QuickPollCard(poll, onVote, composer, changed)`) : elle rend [carteSondage].
 */
fun QuickPollCard(poll: QuickPoll, onVote: (String) -> Unit, composer: Composer, changed: Int) =
    (carteSondage as ComposableLambda).invoke(poll, onVote, composer, changed)

/**
 * The public function casts this lambda and invokes it with an explicit composer and change mask,
 * so its parameters must stay in this order: the poll, then the vote callback.
 */
private val carteSondage: @Composable (QuickPoll, (String) -> Unit) -> Unit = { poll, onVote ->
    val moi = FirebaseAuth.getInstance().currentUser?.uid
    val monVote = poll.myVote(moi)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp)).background(SurfaceDark).padding(12.dp)
            .testTag("QuickPoll.card.${poll.id}"),
    ) {
        Text("${poll.emoji} ${poll.title}", color = OnBackground, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        // The percentage is scaled by 100 and truncated, so a share of 0.666 shows "66 %". The
        // shown values of a poll can therefore add up to less than 100.
        poll.options.forEach { o ->
            val pct = (poll.percentage(o.id) * 100).toInt()
            // Rows are tappable only while the poll is open. A closed poll still shows its
            // percentages and the highlight of my vote.
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (o.id == monVote) TogezerMint.copy(alpha = 0.2f) else OnSurfaceMuted.copy(alpha = 0.08f))
                    .clickable(enabled = poll.isActive) { onVote(o.id) }.padding(10.dp),
            ) {
                Text(o.text, color = OnBackground, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text("$pct %", color = OnSurfaceMuted, fontSize = 12.sp)
            }
        }
        // Son auteur clôt un sondage encore ouvert.
        if (poll.isActive && moi != null && moi == poll.creatorUID) {
            // The scope belongs to this branch of the composition, so it exists only while the
            // close action is shown.
            val scope = rememberCoroutineScope()
            Text("🔒 Clôturer", color = OnSurfaceMuted, fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp).clickable { scope.launch { QuickPollService.closePoll(poll.id) } }
                    .testTag("QuickPoll.btn.cloturer.${poll.id}"))
        } else if (!poll.isActive) Text("Clos", color = OnSurfaceMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
    }
}
