/*
 * Keeps a single reusable composable for the Close icon, tinted translucent white and described as
 * "Fermer" for accessibility.
 */
package fr.fendaro.togezer.features.petals

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsPetalsBoardScreenKt {
  /**
   * As an object property, this lambda is built once and shared by every caller.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Fermer", tint = Color.White.copy(alpha = 0.6f))
  }
}
