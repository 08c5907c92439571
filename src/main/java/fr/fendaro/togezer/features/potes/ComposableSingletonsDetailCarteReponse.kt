/*
 * Holds two prebuilt row contents that share one layout. Each draws a 16 dp mint icon, then an 8
 * dp gap, then a semibold mint label read from string resources. Because both are object
 * properties, every reference returns the same lambda instance.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerMint

object ComposableSingletonsDetailCarteReponse {
  /**
   * Pairs the calendar icon with the see-event label. The icon's contentDescription is null, so
   * accessibility services announce only the label text that follows it.
   */
  internal val voirEvenementContent: @Composable RowScope.() -> Unit = {
      Icon(
          imageVector = Icons.Filled.CalendarMonth,
          contentDescription = null,
          modifier = Modifier.size(size = 16.dp),
          tint = TogezerMint,
      )
      Spacer(modifier = Modifier.width(width = 8.dp))
      Text(
          text = stringResource(id = R.string.carte_reponse_voir_evenement),
          color = TogezerMint,
          fontWeight = FontWeight.SemiBold,
      )
  }
  /**
   * Uses the same sizes, gap and tint as voirEvenementContent, but with a group icon and the
   * see-band label. Changing one of these two lambdas leaves the other unchanged.
   */
  internal val voirBandeContent: @Composable RowScope.() -> Unit = {
      Icon(
          imageVector = Icons.Filled.Group,
          contentDescription = null,
          modifier = Modifier.size(size = 16.dp),
          tint = TogezerMint,
      )
      Spacer(modifier = Modifier.width(width = 8.dp))
      Text(
          text = stringResource(id = R.string.carte_reponse_voir_bande),
          color = TogezerMint,
          fontWeight = FontWeight.SemiBold,
      )
  }
}
