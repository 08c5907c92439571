/*
 * Holds composable lambdas for the organizer screen's fixed labels. They are built once as object
 * fields, so every use shares the same instance.
 */
package fr.fendaro.togezer.features.organizer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletons {
  /**
   * Back label in white at half opacity; the RowScope receiver lets it be passed as a button's
   * content.
   */
  val backLabel: @Composable RowScope.() -> Unit = {
    Text(
      "\u2190 Retour",
      color = Color.White.copy(alpha = 0.5f),
    )
  }

  val intentPlaceholder: @Composable () -> Unit = {
    Text(
      "On est 8 samedi soir, vers Lyon, budget 40\u20ac...",
      color = Color.White.copy(alpha = 0.3f),
      fontSize = 13.sp,
    )
  }

  val doneLabel: @Composable RowScope.() -> Unit = {
    Text(
      "Termin\u00e9",
      fontWeight = FontWeight.Bold,
    )
  }
}
