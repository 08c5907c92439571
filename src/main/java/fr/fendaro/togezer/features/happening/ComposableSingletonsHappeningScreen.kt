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

/**
 * Constant composable bodies for the happening screens, shared across recompositions because none
 * of them read outside state.
 */
internal object ComposableSingletonsHappeningScreen {
  internal val `lambda$1551291841`: @Composable() (() -> Unit) = @Composable {
    // The description literal is English while the other icons in this object use French, and
    // neither is localized.
    Icon(Icons.Default.Settings, "Preferences", tint = Color.White)
  }

  internal val `lambda$1977680240`: @Composable() (() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_tous), fontSize = 12.sp)
  }

  internal val `lambda$-1084119918`: @Composable() (() -> Unit) = @Composable {
    Icon(Icons.Default.Add, "Creer un Happening")
  }

  /**
   * Typed with LazyItemScope, so this body fits only an item slot inside a lazy list, not a Row or
   * a plain slot.
   */
  internal val `lambda$1298656303`: @Composable() (LazyItemScope.() -> Unit) =
      @Composable {
    Text(stringResource(R.string.happening_chat), color = Color.White, fontSize = 16.sp, fontWeight
        = FontWeight.ExtraBold)
  }

  internal val `lambda$1529349863`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_partager_en_story), color = Color.White)
  }

  internal val `lambda$1491285712`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_apercu_impression_instax), color = Color.White)
  }

  internal val `lambda$357032311`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_annuler_le_happening), fontWeight =
        FontWeight.SemiBold)
  }

  internal val `lambda$-1631277835`: @Composable() (RowScope.() -> Unit) = @Composable {
    // Colored with the theme gold, unlike the other labels, so the report action stands apart.
    Text(stringResource(R.string.happening_signaler), color = TogezerGold)
  }

  internal val `lambda$2080536328`: @Composable() (() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_titre))
  }

  internal val `lambda$1123262385`: @Composable() (() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_description))
  }

  internal val `lambda$317152959`: @Composable() (() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_nom_du_lieu))
  }

  internal val `lambda$-2075507342`: @Composable() (RowScope.() -> Unit) = @Composable {
    // The back label at alpha 0.6 sits quieter than the next label, which keeps the default text
    // color.
    Text(stringResource(R.string.happening_retour), color = Color.White.copy(alpha = 0.6f))
  }

  internal val `lambda$-1345293923`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.happening_suivant))
  }

  internal val `lambda$-2089829225`: @Composable() (() -> Unit) = @Composable {
    // A null description leaves the icon unannounced by screen readers, so the surrounding control
    // has to carry the label.
    Icon(Icons.Default.Send, null, modifier = Modifier.size(18.dp), tint = Color.White)
  }
}
