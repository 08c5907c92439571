/*
 * Holds the agent hub screen's fixed title text and close icon as composable lambdas built once,
 * so callers can pass the same instances as slot content.
 */
package fr.fendaro.togezer.features.agent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Constant composable lambdas of the agent hub screen: the title and
 * the close icon.
 */
internal object ComposableSingletons {

    val title: @Composable () -> Unit = {
        Text(
            "Agent Hub",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The second argument is the content description read by accessibility services; the tint is
     * white at 70% opacity.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "Fermer",
            tint = Color.White.copy(alpha = 0.7f)
        )
    }
}
