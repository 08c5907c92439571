/*
 * Holds two ready-made composable lambdas, a faded placeholder text and a close icon, created once
 * as object properties so each caller reuses the same lambda instance.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

/**
 * Composable singletons — used by `LivingWallScreen`.
 */
internal object ComposableSingletonsLivingWallScreenKt {
  // Placeholder text shown in an empty text input
  val texteAPoserPlaceholder: @Composable () -> Unit = {
    Text(
        text = "Texte \u00e0 poser\u2026",
        color = OnSurfaceMuted.copy(alpha = 0.3f),
    )
  }

  /**
   * The null content description leaves the icon unlabelled for accessibility, and the tint uses
   * the muted colour at full opacity rather than the placeholder's 0.3 alpha.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        tint = OnSurfaceMuted,
    )
  }
}
