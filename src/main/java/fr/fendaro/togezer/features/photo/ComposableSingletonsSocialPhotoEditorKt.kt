/*
 * Holds reusable composable lambdas for the photo editor's title bar, its text-adding and clearing
 * actions, and a text-editing dialog. Every label except the adding action is a single Text. Most
 * of the text comes from string resources through stringResource, so it follows the current locale
 * and configuration when composed. Lambdas typed with a RowScope receiver fit row slots such as
 * button content, while those without a receiver fit plain slots such as a title or navigation
 * icon.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerMint

internal object ComposableSingletonsSocialPhotoEditorKt {
  val editerLaPhotoTitle: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.socialphotoeditor_editer_la_photo), color = Color.White, fontWeight = FontWeight.Bold)
  }

  val cancelIcon: @Composable () -> Unit = @Composable {
    // The cancel string doubles as the content description, so the icon-only button is still
    // announced.
    Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(R.string.cancel), tint = Color.White)
  }

  val finishLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.finish), color = TogezerMint, fontWeight = FontWeight.Bold)
  }

  /**
   * Inside the row, the icon, an 8dp spacer and the bold label are laid out left to right, giving
   * the glyph and text a fixed gap.
   */
  val ajouterDuTexteLabel: @Composable RowScope.() -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Add, contentDescription = null, tint = Color.White)
    Spacer(modifier = Modifier.width(8.dp))
    Text(stringResource(R.string.socialphotoeditor_ajouter_du_texte), color = Color.White, fontWeight = FontWeight.Bold)
  }

  /**
   * Shows the same cancel string as cancelTexteLabel but in explicit white, whereas the other one
   * takes the text colour from its surroundings.
   */
  val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.cancel), color = Color.White)
  }

  val effacerToutLabel: @Composable RowScope.() -> Unit = @Composable {
    // Shares its colour literal with deleteLabel, so both destructive actions render in the same
    // tint.
    Text(stringResource(R.string.socialphotoeditor_effacer_tout), color = Color(0xFFFF6B6B))
  }

  val editerLeTexteTitle: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.socialphotoeditor_editer_le_texte))
  }

  val validateLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.validate))
  }

  val deleteLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.delete), color = Color(0xFFFF6B6B))
  }

  val cancelTexteLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.cancel))
  }
}
