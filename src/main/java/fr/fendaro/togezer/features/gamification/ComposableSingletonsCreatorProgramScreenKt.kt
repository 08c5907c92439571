/*
 * Supplies two fixed, receiver-less composable lambdas for the creator program screen: a close
 * icon and a semibold white "Programme Creator" title.
 */
package fr.fendaro.togezer.features.gamification

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsCreatorProgramScreenKt {
    /**
     * Drawn at 40% white opacity, with a "Fermer" description so screen readers can announce an
     * icon that has no visible text.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close, contentDescription = "Fermer",
            modifier = Modifier,
            tint = Color.White.copy(alpha = 0.4f)
        )
    }

    internal val programmeCreatorTitle: @Composable () -> Unit = {
        Text(
            text = "Programme Creator",
            modifier = Modifier,
            color = Color.White,
            fontWeight = FontWeight.SemiBold
        )
    }
}
