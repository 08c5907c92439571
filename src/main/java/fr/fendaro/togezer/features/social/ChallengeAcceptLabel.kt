/*
 * Renders the accept button's caption from one challenge snapshot: past-tense wording with a check
 * mark once accepted, or a flame otherwise, followed by the response count in parentheses.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ChallengeAcceptLabel(private val ch: TGZChallenge) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            if (ch.hasAccepted) "✅ Relevé (${ch.responses})" else "🔥 Relever (${ch.responses})",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
