/*
 * Supplies three fixed text lambdas for these buttons, and each reads its label from string
 * resources.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.Error

object ComposableSingletonsDissolutionBandeBoutons {
  /**
   * This is a plain () -> Unit with no RowScope receiver, so it suits slots that expect no row,
   * unlike the other two.
   */
  internal val effacerMaCopieTexte: @Composable () -> Unit = {
      Text(text = stringResource(id = R.string.bande_effacer_ma_copie_texte))
  }
  internal val annulerContent: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(id = R.string.cancel))
  }
  /**
   * The Error colour sets this label apart from the cancel label.
   */
  internal val effacerMaCopieContent: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(id = R.string.bande_effacer_ma_copie),
          color = Error,
      )
  }
}
