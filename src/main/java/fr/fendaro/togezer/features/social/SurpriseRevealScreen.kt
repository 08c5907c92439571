/*
 * Plays a timed surprise reveal: a 3-2-1 countdown, then the event's title, place and date appear
 * one after another, then a summary with falling confetti and a share button. One LaunchedEffect
 * coroutine drives the whole sequence by writing to remembered state (phase, count, the three show
 * flags and the confetti list). Each write recomposes the matching branch of the `when (phase)`
 * block. ShimmerBox holds each reveal slot until its flag turns true. The close button calls
 * onDismiss in every phase.
 */
package fr.fendaro.togezer.features.social

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * File-private short aliases for the two theme colours used most often below.
 */
private val pink = TogezerPink
private val gold = TogezerGold

@Composable
fun SurpriseRevealScreen(
    eventTitle: String, eventPlace: String?, eventDate: Long?,
    heroName: String?, onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The `when` below matches these exact string literals, so any other value renders nothing
    // under the close row.
    var phase by remember { mutableStateOf("countdown") } // countdown → revealing → complete
    // Starts at 3 so the first frame already shows 3 before the effect's loop runs.
    var count by remember { mutableIntStateOf(3) }
    var showTitle by remember { mutableStateOf(false) }
    var showPlace by remember { mutableStateOf(false) }
    var showDate by remember { mutableStateOf(false) }
    // Stays empty until the sequence ends, so no confetti is drawn during the countdown or the
    // reveal.
    var confetti by remember { mutableStateOf(emptyList<ConfettiData>()) }
    // Scales from 1 to 1.15 in 500 ms and back again, giving one full pulse per second, the same
    // pace as the countdown tick.
    val pulse by rememberInfiniteTransition(label = "pulse").animateFloat(
        1f, 1.15f, infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "ps",
    )

    // 3 → 2 → 1 → revealing
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once when the screen enters composition. It proceeds
        // only while phase is still countdown.
        if (phase != "countdown") return@LaunchedEffect
        // Each number shows for 1 s, so 3, 2, 1 take 3 s in total. Count stays at 1 afterwards,
        // but the countdown branch is no longer shown.
        for (i in 3 downTo 1) { count = i; delay(1000) }
        phase = "revealing"
        // These delays stagger the reveals: title at 3.5 s, place at 4.5 s, date at 5.5 s and the
        // complete phase at 6.5 s after start.
        delay(500); showTitle = true
        delay(1000); showPlace = true
        delay(1000); showDate = true
        delay(1000)
        // Mint and gold are listed twice, so each random pick lands on them twice as often as on
        // pink or cyan.
        val colors = listOf(TogezerPink, TogezerMint, TogezerGold, TogezerMint, TogezerCyan, TogezerGold)
        // x falls in [-200, 200) and startY in (-150, -50], both used as dp from the box centre.
        // Each of the 40 pieces therefore starts above the middle, spread sideways.
        confetti = (0 until 40).map {
            ConfettiData(
                color = colors.random(),
                x = Random.nextFloat() * 400 - 200,
                startY = -(Random.nextFloat() * 100 + 50),
            )
        }
        // Set after confetti is filled, so the summary and the confetti appear in the same
        // recomposition.
        phase = "complete"
    }

    // Children are centred, so the confetti offsets count from the middle of the screen. Confetti
    // is drawn first, so it sits beneath the column.
    Box(Modifier.fillMaxSize().background(BackgroundDark), contentAlignment = Alignment.Center) {
        // Confetti
        confetti.forEach { data ->
            val cy by rememberInfiniteTransition(label = "c${data.hashCode()}").animateFloat(
                data.startY, data.startY + 800f,
                infiniteRepeatable(tween(2000), RepeatMode.Restart), label = "cy",
            )
            // Offset comes before size and clip, so it moves the whole circle. data.size is read
            // as dp.
            Box(Modifier.offset(data.x.dp, cy.dp).size(data.size.dp)
                .clip(CircleShape).background(data.color.copy(alpha = 0.8f)))
        }

        Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // End arrangement pins the close button to the right edge.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null, tint = OnBackground.copy(alpha = 0.5f)) }
            }
            Spacer(Modifier.height(40.dp))

            when (phase) {
                "countdown" -> {
                    Text("🎁", fontSize = 80.sp, modifier = Modifier.scale(pulse))
                    Spacer(Modifier.height(16.dp))
                    Text("Une surprise t'attend…", color = OnBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(24.dp))
                    Text("$count", color = pink, fontSize = 72.sp, fontWeight = FontWeight.Black)
                }

                "revealing" -> {
                    Column(verticalArrangement = Arrangement.spacedBy(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("L'ÉVÉNEMENT EST...", color = gold, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
                            Spacer(Modifier.height(8.dp))
                            // Hidden AnimatedVisibility content takes no space, so the shimmer on
                            // the next line holds the slot. Once showTitle flips, the shimmer is
                            // removed in that same recomposition.
                            AnimatedVisibility(showTitle, enter = scaleIn() + fadeIn()) {
                                Text(eventTitle, color = OnBackground, fontSize = 28.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                            }
                            if (!showTitle) ShimmerBox(200)
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("AU...", color = gold, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
                            Spacer(Modifier.height(8.dp))
                            AnimatedVisibility(showPlace, enter = scaleIn() + fadeIn()) {
                                // A null place shows this fallback text here, while the complete
                                // branch drops the place line entirely.
                                Text("📍 ${eventPlace ?: "Lieu secret"}", color = OnBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            }
                            if (!showPlace) ShimmerBox(160)
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("LE...", color = gold, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
                            Spacer(Modifier.height(8.dp))
                            AnimatedVisibility(showDate, enter = scaleIn() + fadeIn()) {
                                // eventDate is epoch milliseconds wrapped in Date. The date is
                                // formatted with French day and month names in the default time
                                // zone. The formatter is rebuilt on each recomposition of this
                                // block.
                                val f = SimpleDateFormat("EEEE d MMMM à HH:mm", Locale.FRANCE)
                                Text(eventDate?.let { f.format(Date(it)) } ?: "Date secrète", color = OnBackground.copy(alpha = 0.8f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            }
                            if (!showDate) ShimmerBox(140)
                        }
                    }
                }

                "complete" -> {
                    Text("🎉", fontSize = 64.sp)
                    Spacer(Modifier.height(16.dp))
                    Text(eventTitle, color = OnBackground, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(8.dp))
                    // The spacer sits inside let, so the gap disappears together with a missing
                    // place. The date and hero blocks below follow the same rule.
                    eventPlace?.let {
                        Text("📍 $it", color = pink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                    }
                    eventDate?.let {
                        val f = SimpleDateFormat("EEEE d MMMM à HH:mm", Locale.FRANCE)
                        Text(f.format(Date(it)), color = OnBackground.copy(alpha = 0.6f), fontSize = 14.sp)
                        Spacer(Modifier.height(16.dp))
                    }
                    heroName?.let {
                        Text("Surprise pour $it ! 🥳", color = gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(16.dp))
                    }
                    // Sends the text as text/plain through the system chooser, started from the
                    // composition's LocalContext.
                    Button(
                        onClick = {
                            val text = "🎉 Surprise révélée ! $eventTitle — rejoins-nous sur Togezer !"
                            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
                            }, "Partager"))
                        },
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = pink),
                    ) {
                        Icon(Icons.Default.Share, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Partager", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Fixed-size placeholder, width dp by 24 dp. Its white alpha breathes between 0.05 and 0.15,
 * taking 1.5 s each way. Every instance runs its own transition.
 */
@Composable
private fun ShimmerBox(width: Int) {
    val alpha by rememberInfiniteTransition(label = "shim").animateFloat(
        0.05f, 0.15f, infiniteRepeatable(tween(1500), RepeatMode.Reverse), label = "sa",
    )
    Box(
        Modifier.width(width.dp).height(24.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = alpha)),
    )
}
