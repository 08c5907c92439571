package fr.fendaro.togezer.features.badges

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Holds the back-button label as one shared lambda, so every recomposition reuses the same
 * instance instead of building a new one.
 */
object ComposableSingletonsBadgesScreenKt {
    // Content of the back button on the badges screen
    val backButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "← Retour",
            color = Color.White.copy(alpha = 0.5f)
        )
    }
}
