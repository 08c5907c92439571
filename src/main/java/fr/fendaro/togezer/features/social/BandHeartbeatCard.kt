/*
 * Shows a band's live activity as a card that fetches heartbeat data for bandId, keeps it in local
 * Compose state and draws a pulsing three-layer circle, a mood label, a score bar and four count
 * chips. The request result is written into the remembered mutable states, and each write
 * recomposes the parts that read that state. The server's colorHex tints every coloured element,
 * and beatInterval sets the duration of both infinite animations. ActivityPill is a private helper
 * that draws one emoji-and-count chip.
 */
package fr.fendaro.togezer.features.social

import android.graphics.Color as AndroidColor
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.TogezerMint
import org.json.JSONObject

/**
 * Carte animée montrant le pouls vivant du groupe avec statistiques d'activité.
 *
 * Principes :
 *  - Visuel triple couche (cercle externe diffus + cercle moyen + cœur central)
 *    qui pulse selon l'intervalle de battement fourni par le serveur.
 *  - Animations infinies sur l'échelle, couleur dynamique selon colorHex.
 *  - Stats compactes (4 pills) avec emoji + count pour lecture instantanée,
 *    score d'activité affiché sur 100 sous le cœur.
 */

@Composable
fun BandHeartbeatCard(bandId: String, bandName: String = "") {
    // État local
    var score by remember { mutableIntStateOf(0) }
    // Defaults shown until the request succeeds; these states are remembered without a key, so
    // when bandId changes they keep the previous band's values until the new fetch writes over
    // them.
    var beatInterval by remember { mutableFloatStateOf(3.0f) }
    var moodLabel by remember { mutableStateOf("💤 Endormi") }
    var colorHex by remember { mutableStateOf("#636E72") }
    var msgs by remember { mutableIntStateOf(0) }
    var pulses by remember { mutableIntStateOf(0) }
    var events by remember { mutableIntStateOf(0) }
    var cdcs by remember { mutableIntStateOf(0) }

    // Keyed on colorHex, so the string is parsed again only when the server sends a new value; any
    // parse exception falls back to TogezerMint instead of crashing composition.
    val color = remember(colorHex) {
        try {
            Color(AndroidColor.parseColor(colorHex))
        } catch (e: Exception) {
            TogezerMint
        }
    }

    // Animation du battement de cœur
    val infiniteTransition = rememberInfiniteTransition(label = "heartbeat")
    // Both animations read beatInterval as seconds per half cycle: with the default 3.0 the tween
    // lasts 3000 ms, and RepeatMode.Reverse makes one full grow-and-shrink take 6000 ms. Here the
    // scale swings between 1 and 1.15, so the 60 dp core peaks near 69 dp.
    val beatScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = (beatInterval * 1000).toInt(),
                easing = EaseInOut
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )
    // Despite its name, this value only feeds the outer circle's scale, so that ring shrinks to
    // 0.85 and grows to 1.1 of its 120 dp on the same timing as beatScale.
    val beatAlpha by infiniteTransition.animateFloat(
        initialValue = 0.85f,
        targetValue = 1.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = (beatInterval * 1000).toInt(),
                easing = EaseInOut
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ring"
    )

    // Chargement des données
    LaunchedEffect(bandId) {
        // Runs once per bandId and is cancelled and restarted if the id changes; any exception is
        // swallowed, so a failed request leaves the current values on screen.
        try {
            val result = TogezerApi.get("/api/heartbeat/$bandId")
            // Nothing is written unless a result is present and its "ok" flag is true; each field
            // then falls back to the same default the state started with if the key is absent.
            result.getOrNull()?.let { data ->
                if (data.optBoolean("ok", false)) {
                    score = data.optInt("score", 0)
                    beatInterval = data.optDouble("beatInterval", 3.0).toFloat()
                    moodLabel = data.optString("moodLabel", "💤 Endormi")
                    colorHex = data.optString("colorHex", "#636E72")

                    // A missing "activity" object is replaced by an empty one, so all four counts
                    // are reset to 0 rather than keeping older values.
                    val activity = data.optJSONObject("activity") ?: JSONObject()
                    msgs = activity.optInt("messages", 0)
                    pulses = activity.optInt("pulses", 0)
                    events = activity.optInt("events", 0)
                    cdcs = activity.optInt("cdcs", 0)
                }
            }
        } catch (e: Exception) {
            // Erreur ignorée
        }
    }

    // Composition UI
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Color.White.copy(alpha = 0.03f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.15f)),
        modifier = Modifier.fillMaxWidth()
    ) {
        // The 120 dp box stacks its children centred in order: faint outer ring, middle ring,
        // glowing core, then the emoji drawn on top.
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Cœur animé
            Box(
                modifier = Modifier.size(120.dp),
                contentAlignment = Alignment.Center
            ) {
                // Cercle externe
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .scale(beatAlpha)
                        .clip(CircleShape)
                        .background(color.copy(alpha = 0.08f))
                )
                // Cercle moyen
                Box(
                    modifier = Modifier
                        .size(90.dp)
                        .scale(beatScale)
                        .clip(CircleShape)
                        .background(color.copy(alpha = 0.15f))
                )
                // Cœur central
                Box(
                    modifier = Modifier
                        .size(60.dp)
                        .scale(beatScale)
                        .clip(CircleShape)
                        .shadow(20.dp, CircleShape, ambientColor = color, spotColor = color)
                        .background(
                            Brush.radialGradient(
                                colors = listOf(color, color.copy(alpha = 0.5f))
                            )
                        )
                )
                // Emoji cœur
                Text(
                    text = "🫀",
                    fontSize = 28.sp,
                    modifier = Modifier.scale(beatScale)
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Mood label
            Text(
                text = moodLabel,
                color = color,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black
            )

            // Score bar
            Spacer(modifier = Modifier.height(8.dp))
            // Track for the score; its inner box fills score / 100 of the width, so a score of 45
            // paints 45 percent of the bar in the band colour.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White.copy(alpha = 0.06f))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(score / 100f)
                        .clip(RoundedCornerShape(3.dp))
                        .background(color)
                )
            }
            // Shows the raw score number, so it matches the bar only while the score stays between
            // 0 and 100.
            Text(
                text = "Activité $score/100",
                color = Color.White.copy(alpha = 0.3f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 4.dp)
            )

            // Stats pills
            Spacer(modifier = Modifier.height(10.dp))
            // Chip order is messages, pulses, events, cdcs, matching the keys read from the
            // "activity" object.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                ActivityPill("💬", msgs.toString())
                ActivityPill("⚡", pulses.toString())
                ActivityPill("📅", events.toString())
                ActivityPill("❤️", cdcs.toString())
            }
        }
    }
}

/**
 * Draws one compact chip: the emoji followed after a 3 dp gap by the count text, which the caller
 * passes already converted to a string.
 */
@Composable
private fun ActivityPill(emoji: String, count: String) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.White.copy(alpha = 0.04f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = emoji, fontSize = 12.sp)
            Spacer(modifier = Modifier.width(3.dp))
            Text(
                text = count,
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
