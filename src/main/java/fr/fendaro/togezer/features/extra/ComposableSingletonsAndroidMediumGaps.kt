/*
 * Holds ready-made composable lambdas for small icons and a waiting label, each drawn in white
 * with lowered alpha so it appears muted.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsAndroidMediumGaps {
  /**
   * Same icon, description and tint as closeSecondIcon, but a separate lambda, so either can fill
   * an icon slot.
   */
  val closeFirstIcon: @Composable () -> Unit = { ->
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Fermer",
      tint = Color(0xffffffff).copy(alpha = 0.5f)
    )
  }

  val closeSecondIcon: @Composable () -> Unit = { ->
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Fermer",
      tint = Color(0xffffffff).copy(alpha = 0.5f)
    )
  }

  /**
   * Takes a LazyItemScope receiver, so it runs only as lazy list item content; its 0.4 alpha is
   * dimmer than the icons' 0.5.
   */
  val reflexionLabel: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "⏳ Réflexion…",
      color = Color(0xffffffff).copy(alpha = 0.4f),
      fontSize = 13.sp
    )
  }

  val retourIcon: @Composable () -> Unit = { ->
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = "Retour",
      tint = Color(0xffffffff).copy(alpha = 0.5f)
    )
  }
}
