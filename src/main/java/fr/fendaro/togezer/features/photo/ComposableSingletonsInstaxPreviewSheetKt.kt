/*
 * Supplies one reusable close label whose white text at half alpha renders muted; its RowScope
 * receiver suits row-based slots such as button content.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsInstaxPreviewSheetKt {
  val fermerLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Fermer", color = Color.White.copy(alpha = 0.5f))
  }
}
