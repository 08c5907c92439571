/*
 * Keeps two composable lambdas as single shared instances: a faint white placeholder prompt, and a
 * bold send label whose RowScope receiver lets it fill a row-based content slot such as a
 * button's.
 */
package fr.fendaro.togezer.features.fantome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

object ComposableSingletonsFantomeScreenKt {

    internal val onFaitQuoiPlaceholder: @Composable () -> Unit = {
        Text(text = "On fait quoi ?", color = Color.White.copy(alpha = 0.3f))
    }

    internal val envoyerMesPreferencesLabel: @Composable RowScope.() -> Unit = {
        Text("✈️ Envoyer mes préférences", fontWeight = FontWeight.Bold)
    }
}
