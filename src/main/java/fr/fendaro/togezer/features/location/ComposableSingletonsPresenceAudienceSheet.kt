/*
 * Holds three stored Compose lambdas for a sheet's title, cancel icon and save button. Their texts
 * are literal French strings, so unlike resource-based labels they do not change with the device
 * locale.
 */
package fr.fendaro.togezer.features.location

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Shared composable lambdas used by the presence audience sheet.
 */
internal object ComposableSingletonsPresenceAudienceSheetKt {
  /**
   * White bold title asking who can see the user.
   */
  internal val sheetTitle: @Composable () -> Unit = {
      Text(
          text = "Qui peut me voir ?",
          color = Color.White,
          fontWeight = FontWeight.Bold
      )
  }

  /**
   * Close icon tinted white at 70% alpha, so it renders dimmer than the fully white title.
   */
  internal val cancelIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Close,
          contentDescription = "Annuler",
          tint = Color.White.copy(alpha = 0.7f)
      )
  }

  /**
   * Save label in mint, which overrides the content color the enclosing button would otherwise
   * supply.
   */
  internal val saveButtonContent: @Composable RowScope.() -> Unit = {
      Text(
          text = "Enregistrer",
          color = TogezerMint,
          fontWeight = FontWeight.Bold
      )
  }
}
