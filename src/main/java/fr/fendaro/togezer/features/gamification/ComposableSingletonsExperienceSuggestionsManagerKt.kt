/*
 * Bundles four fixed composable lambdas for the AI suggestions panel: its title, a refresh icon, a
 * retry label and a close icon. Only the retry label has a RowScope receiver, so it alone fits
 * Row-based content slots such as a button body. The other three take no receiver.
 */
package fr.fendaro.togezer.features.gamification

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import fr.fendaro.togezer.ui.theme.TogezerMint

internal object ComposableSingletonsExperienceSuggestionsManagerKt {
    internal val suggestionsIaTitle: @Composable () -> Unit = {
        Text(
            text = "Suggestions IA ✨",
            modifier = Modifier,
            color = Color.White,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Tinted with the theme's TogezerMint, the same colour as the retry label. It is described as
     * "Rafraichir" for accessibility.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Rafraichir",
            modifier = Modifier,
            tint = TogezerMint
        )
    }

    /**
     * The mint text colour ties the retry action visually to the refresh icon.
     */
    internal val reessayerLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reessayer",
            modifier = Modifier,
            color = TogezerMint
        )
    }

    /**
     * Uses 70% white opacity, which is more visible than the 40% close icon on the creator program
     * screen.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close, contentDescription = "Fermer",
            modifier = Modifier,
            tint = Color.White.copy(alpha = 0.7f)
        )
    }
}
