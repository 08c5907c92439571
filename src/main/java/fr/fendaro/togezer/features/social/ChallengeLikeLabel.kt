/*
 * Renders the like button's caption: a red heart once the snapshot shows a like, or a white heart
 * otherwise, then a space and the count, for example "🤍 3".
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ChallengeLikeLabel(private val ch: TGZChallenge) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            (if (ch.hasLiked) "❤️" else "🤍") + " " + ch.likes,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
