/*
 * Draws the list cards of the plans tab. EventCard, TripCard and NTCard each turn their UI model
 * into a title, a one-line detail string and a gradient. They hand these to the private PlanCard,
 * which lays out the coloured strip, the text column and an optional status chip. The tap actions
 * bind one id to a callback, so a card's onClick can be a plain () -> Unit.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark

/** Tap handler bound to one event; invoking it passes that event's id on. */
class EventTapAction(private val onEventTap: (String) -> Unit, private val event: EventUI) : () -> Unit {
    override fun invoke() = onEventTap(event.id)
}

/** Tap handler bound to one trip; invoking it passes that trip's id on. */
class TripTapAction(private val onTripTap: (String) -> Unit, private val trip: TripUI) : () -> Unit {
    override fun invoke() = onTripTap(trip.id)
}

// Carte commune : bandeau dégradé à gauche, titre, ligne de détails, pastille à droite.
@Composable
private fun PlanCard(title: String, details: String, gradient: List<androidx.compose.ui.graphics.Color>, badge: String?, badgeColor: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    // Modifier order matters here. The outer padding sits outside the clip, so the gap between
    // cards is neither filled nor clickable. clip comes before background and clickable, so both
    // the fill and the ripple follow the 14 dp corners.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(14.dp))
            .background(SurfaceDark).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Brush.verticalGradient needs at least two colors, so an empty gradient list falls back
        // to badgeColor twice, which draws a flat strip.
        Box(Modifier.width(6.dp).height(64.dp).background(Brush.verticalGradient(gradient.ifEmpty { listOf(badgeColor, badgeColor) })))
        // weight(1f) gives the text column whatever width the strip and badge leave, so long
        // titles ellipsize instead of pushing the badge out.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text(title, color = OnBackground, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (details.isNotBlank()) Text(details, color = OnSurfaceMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // With no badge there is no chip. The tint is badgeColor at 12% alpha, and the inner
        // padding comes after background so the tint surrounds the text.
        if (badge != null) Text(
            badge, color = badgeColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(end = 12.dp).clip(RoundedCornerShape(8.dp)).background(badgeColor.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
}

/**
 * Details join the non-blank date, the non-blank location and the member count with " · ". For
 * example, a blank date, location "Parc" and 4 members give "Parc · 👥 4". The status supplies both
 * the badge text and its color.
 */
@Composable
fun EventCard(ui: EventUI, onClick: () -> Unit) =
    PlanCard(ui.title, listOfNotNull(ui.date.ifBlank { null }, ui.location?.ifBlank { null }, "👥 ${ui.membersCount}").joinToString(" · "), ui.gradientColors, ui.status.label, ui.status.color, onClick)

/**
 * The dates form a range only when both are set: "a" and "b" give "a → b". A single non-blank date
 * stands alone, and two blanks yield null, so that part is skipped. OnSurfaceMuted only shows as
 * the strip color when gradientColors is empty.
 */
@Composable
fun TripCard(ui: TripUI, onClick: () -> Unit) =
    PlanCard("✈️ ${ui.title}", listOfNotNull(ui.destination, listOf(ui.startDate, ui.endDate).filter { it.isNotBlank() }.joinToString(" → ").ifBlank { null }, "👥 ${ui.membersCount}").joinToString(" · "), ui.gradientColors, null, OnSurfaceMuted, onClick)

/**
 * The strip fades from themeColor to the same color at 40% alpha. The detail line keeps whichever
 * of kind and date are non-blank.
 */
@Composable
fun NTCard(ui: NTEventUI, onClick: () -> Unit) =
    PlanCard("${ui.kindEmoji} ${ui.title}", listOf(ui.kind, ui.date).filter { it.isNotBlank() }.joinToString(" · "), listOf(ui.themeColor, ui.themeColor.copy(alpha = 0.4f)), null, ui.themeColor, onClick)

@Composable
fun SectionLabel(text: String) {
    Text(text, color = OnSurfaceMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
}

@Composable
internal fun EmptyState(emoji: String, title: String, sub: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text(emoji, fontSize = 40.sp)
        Spacer(Modifier.height(8.dp))
        Text(title, color = OnSurfaceMuted.copy(alpha = 0.5f), fontWeight = FontWeight.Bold)
        Text(sub, color = OnSurfaceMuted.copy(alpha = 0.3f), fontSize = 12.sp)
    }
}
