/*
 * Holds a reusable composable lambda that draws a back label in half-transparent white, for a
 * Row-scoped slot such as a button's content.
 */
package fr.fendaro.togezer.features.challenges

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsChallengesScreenKt {
        val backButtonLabel: @Composable RowScope.() -> Unit = {
            Text("\u2190 Retour", color = Color.White.copy(alpha = 0.5f))
        }
}
