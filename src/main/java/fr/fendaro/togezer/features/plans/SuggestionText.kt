/*
 * Renders the two kinds of butler suggestion row: a centred, faded single label for the dismiss
 * choice, and an action row with emoji, title and optional subtitle. Both entry points take a
 * TGZSuggestion and read only its display fields. The dismiss variant simply delegates to the
 * private SuggestionText.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

@Composable
private fun SuggestionText(item: TGZSuggestion) {
    // The emoji and title are joined by one space, and alpha 0.3 makes this line much fainter than
    // the action row's full-colour title.
    Text(
        "${item.emoji} ${item.titleFR}",
        modifier = Modifier
            .padding(14.dp)
            .fillMaxWidth()
            // Screen readers announce only the title, without the emoji.
            .clearAndSetSemantics { contentDescription = item.titleFR.toString() },
        color = OnSurfaceMuted.copy(alpha = 0.3f),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/** Ligne « non merci » du majordome : le texte discret ci-dessus. */
@Composable
internal fun DismissSuggestionContent(item: TGZSuggestion) = SuggestionText(item)

/** Ligne d'action du majordome : emoji, titre et sous-titre éventuel. */
@Composable
internal fun ActionSuggestionContent(item: TGZSuggestion) {
    // Vertical centring lines up the 18sp emoji with the title and subtitle column beside it.
    androidx.compose.foundation.layout.Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        Text(item.emoji, fontSize = 18.sp, modifier = Modifier.padding(end = 10.dp))
        androidx.compose.foundation.layout.Column {
            Text(item.titleFR, color = OnSurfaceMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The subtitle Text is emitted only when subtitleFR is non-null, so rows without one
            // keep a single text line.
            item.subtitleFR?.let { Text(it, color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 11.sp) }
        }
    }
}
