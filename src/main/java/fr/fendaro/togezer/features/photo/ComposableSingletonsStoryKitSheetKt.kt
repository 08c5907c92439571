/*
 * Holds two reusable composable lambdas for the story kit sheet, a semibold white title and a
 * close icon. Being properties of a singleton, each keeps one lambda instance across
 * recompositions.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsStoryKitSheetKt {
  val partagerTonPlanTitle: @Composable () -> Unit = @Composable {
    Text("Partager ton plan", color = Color.White, fontWeight = FontWeight.SemiBold)
  }

  val closeIcon: @Composable () -> Unit = @Composable {
    // Tinted white at 70% alpha, so the close control reads dimmer than the full-white title.
    Icon(imageVector = Icons.Default.Close, contentDescription = "Fermer", tint = Color.White.copy(alpha = 0.7f))
  }
}
