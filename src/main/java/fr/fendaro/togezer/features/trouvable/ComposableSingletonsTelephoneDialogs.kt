/*
 * Holds ready-made composable lambdas for the phone-number dialogs, each rendering one string
 * resource as a Text. The text covers a request to add a number, number entry, the offer to
 * verify, code entry with resend and verify actions, and a saved confirmation. Titles use
 * OnBackground in bold, secondary actions use OnSurfaceMuted, and primary actions use TogezerMint
 * in bold. Values with a RowScope receiver go into Row-scoped slots such as button content, and
 * the others into plain () -> Unit slots. Each value is created once, with the object, and reused.
 */
package fr.fendaro.togezer.features.trouvable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint

internal object `ComposableSingletons$TelephoneDialogsKt` {
  internal val demandeTelTitle: @Composable() () -> Unit = @Composable() {
    Text(
      text = stringResource(id = R.string.demande_tel_titre),
      color = OnBackground,
      fontWeight = FontWeight.Bold
    )
  }

  internal val plusTardLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(
      text = stringResource(id = R.string.demande_plus_tard),
      color = OnSurfaceMuted
    )
  }

  internal val ajouterMonNumeroLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(
      text = stringResource(id = R.string.demande_tel_action),
      color = TogezerMint,
      fontWeight = FontWeight.Bold
    )
  }

  internal val saisieTitle: @Composable() () -> Unit = @Composable() {
    Text(
      text = stringResource(id = R.string.tel_saisie_titre),
      color = OnBackground,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Explanatory text at 13sp in the muted color. It has no receiver, so it fits a plain content
   * slot rather than a button.
   */
  internal val proposerVerifText: @Composable() () -> Unit = @Composable() {
    Text(
      text = stringResource(id = R.string.tel_proposer_verif),
      color = OnSurfaceMuted,
      fontSize = 13.sp
    )
  }

  /**
   * No color or size is given, so the Text takes both from the surrounding text style and content
   * color.
   */
  internal val saisiePlaceholder: @Composable() () -> Unit = @Composable() {
    Text(text = stringResource(id = R.string.tel_saisie_placeholder))
  }

  /**
   * Uses the shared cancel string, not one of this feature's own strings.
   */
  internal val cancelLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(text = stringResource(id = R.string.cancel), color = OnSurfaceMuted)
  }

  internal val codePlaceholder: @Composable() () -> Unit = @Composable() {
    Text(text = stringResource(id = R.string.tel_code_placeholder))
  }

  internal val codeTitle: @Composable() () -> Unit = @Composable() {
    Text(
      text = stringResource(id = R.string.tel_code_titre),
      color = OnBackground,
      fontWeight = FontWeight.Bold
    )
  }

  internal val pasMaintenantCodeLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(
      text = stringResource(id = R.string.tel_pas_maintenant),
      color = OnSurfaceMuted
    )
  }

  /**
   * At 12sp it renders smaller than the other action labels here.
   */
  internal val codeRenvoyerLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(
      text = stringResource(id = R.string.tel_code_renvoyer),
      color = OnSurfaceMuted,
      fontSize = 12.sp
    )
  }

  internal val verifierLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(
      text = stringResource(id = R.string.tel_verifier),
      color = TogezerMint,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * The only title with an explicit size of 16sp. The other titles take their size from the
   * surrounding text style.
   */
  internal val enregistreTitle: @Composable() () -> Unit = @Composable() {
    Text(
      text = stringResource(id = R.string.tel_enregistre),
      color = OnBackground,
      fontSize = 16.sp,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Renders the same string and style as pasMaintenantCodeLabel, but it is a separate val, so it
   * is a distinct lambda instance.
   */
  internal val pasMaintenantProposerLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(
      text = stringResource(id = R.string.tel_pas_maintenant),
      color = OnSurfaceMuted
    )
  }
}
