/*
 * Holds one reusable composable lambda that draws the badge share button's content: a white share
 * icon, a 10 dp gap, then a bold white 15 sp label with 8 dp vertical padding. The icon has a null
 * content description, so accessibility services skip it and rely on the label text. The RowScope
 * receiver lets it fill Row-based content slots.
 */
package fr.fendaro.togezer.features.gamification

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because the lambda is a val of an object, it is created once and every caller gets the same
 * lambda reference across recompositions.
 */
internal object ComposableSingletonsAmbassadorBadgeScreenKt {
    // Contenu du bouton de partage du badge
    internal val partagerMonBadgeLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Share, contentDescription = null,
            modifier = Modifier,
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = "Partager mon badge",
            modifier = Modifier
                .padding(
                    horizontal = 0.dp,
                    vertical = 8.dp
                ),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )
    }
}
