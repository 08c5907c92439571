/*
 * Gathers the fixed composable bodies for icons, field labels, menu entries and button texts in
 * one internal object, so each lambda is created once and reused wherever a slot accepts it. The
 * receiver type decides where each one fits. RowScope suits row content such as a button's,
 * LazyItemScope suits an item of a LazyColumn or LazyRow, and no receiver suits icon, label or
 * title slots. Strings come from stringResource at composition time, while icon descriptions are
 * literals.
 */
package fr.fendaro.togezer.features.happening

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerGold

internal object ComposableSingletonsHappeningScreen {
  internal val settingsIcon: @Composable() (() -> Unit) = @Composable {
    // Tinted white explicitly instead of taking the enclosing content color, so it stays white on
    // any surface it is placed on.
    Icon(Icons.Default.Settings, "Preferences", tint = Color.White)
  }

  internal val tousLabel: @Composable() (() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_tous), fontSize = 12.sp)
  }

  internal val addIcon: @Composable() (() -> Unit) = @Composable {
    Icon(Icons.Default.Add, "Creer un Happening")
  }

  /**
   * The LazyItemScope receiver lets this body be passed straight to an item block of a lazy list.
   */
  internal val chatLabel: @Composable() (LazyItemScope.() -> Unit) =
      @Composable {
    Text(stringResource(R.string.happening_chat), color = Color.White, fontSize = 16.sp, fontWeight
        = FontWeight.ExtraBold)
  }

  internal val partagerEnStoryLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_partager_en_story), color = Color.White)
  }

  internal val apercuImpressionInstaxLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_apercu_impression_instax), color = Color.White)
  }

  internal val annulerLeHappeningLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_annuler_le_happening), fontWeight =
        FontWeight.SemiBold)
  }

  internal val signalerLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    // TogezerGold comes from the app theme and sets this entry apart from the others, which use
    // white or the default color.
    Text(stringResource(R.string.happening_signaler), color = TogezerGold)
  }

  internal val titreFieldLabel: @Composable() (() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_titre))
  }

  internal val descriptionFieldLabel: @Composable() (() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_description))
  }

  internal val nomDuLieuFieldLabel: @Composable() (() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_nom_du_lieu))
  }

  internal val retourLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    // White at 60% opacity, which is dimmer than suivantLabel, since that label keeps the default
    // content color.
    Text(stringResource(R.string.happening_retour), color = Color.White.copy(alpha = 0.6f))
  }

  internal val suivantLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_suivant))
  }

  internal val sendIcon: @Composable() (() -> Unit) = @Composable {
    // A null content description marks the icon as decorative for accessibility, and 18.dp shrinks
    // it below Icon's 24.dp default.
    Icon(Icons.Default.Send, null, modifier = Modifier.size(18.dp), tint = Color.White)
  }
}
