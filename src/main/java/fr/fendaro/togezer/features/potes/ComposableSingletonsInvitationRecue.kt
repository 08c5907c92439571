/*
 * Provides two row contents that render the same label: the open-event string from resources, in
 * mint, at 12 sp and bold.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerMint

object ComposableSingletonsInvitationRecue {
  internal val ouvrirEvenementContent: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(id = R.string.inbox_reponse_ouvrir_evenement),
          color = TogezerMint,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
      )
  }
  /**
   * Its output matches ouvrirEvenementContent, but it is a separate instance, so a style change
   * here affects only the callers that reference this property.
   */
  internal val ouvrirEvenementContentBis: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(id = R.string.inbox_reponse_ouvrir_evenement),
          color = TogezerMint,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
      )
  }
}
