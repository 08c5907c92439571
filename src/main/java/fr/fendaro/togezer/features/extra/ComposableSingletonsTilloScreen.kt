/*
 * Keeps two composable lambdas as fields of one object, so each is built once and reused: a muted
 * close icon and a bold "OK" label typed for RowScope content slots.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

object ComposableSingletonsTilloScreen {
  /**
   * The null content description leaves the icon unannounced by accessibility services.
   */
  val closeIconLambda: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Close, contentDescription = null, tint = OnSurfaceMuted)
  }

  val okTextLambda: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "OK", fontWeight = FontWeight.Bold)
  }
}
