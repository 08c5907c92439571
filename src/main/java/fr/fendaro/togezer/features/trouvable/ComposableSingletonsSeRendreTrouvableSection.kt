/*
 * Holds four ready-made composable lambdas that each render one string resource as a Text with a
 * fixed theme color, weight or size. The three typed with a RowScope receiver fit Row-scoped
 * content slots such as Material 3 button content, and the placeholder fits a plain () -> Unit
 * slot. Each value is created once, with the object, and callers share that instance.
 */
package fr.fendaro.togezer.features.trouvable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet

internal object `ComposableSingletons$SeRendreTrouvableSectionKt` {
  internal val ajouterLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(
      text = stringResource(id = R.string.trouvable_ajouter),
      color = TogezerMint,
      fontWeight = FontWeight.Bold
    )
  }

  internal val reessayerLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(
      text = stringResource(id = R.string.trouvable_reessayer),
      color = TogezerViolet
    )
  }

  internal val emailsPlaceholder: @Composable() () -> Unit = @Composable() {
    Text(
      text = stringResource(id = R.string.trouvable_emails_placeholder),
      fontSize = 12.sp
    )
  }

  /**
   * Unlike the other labels here it is drawn in the theme's Error color at 12sp.
   */
  internal val retirerLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(
      text = stringResource(id = R.string.trouvable_retirer),
      color = Error,
      fontSize = 12.sp
    )
  }
}
