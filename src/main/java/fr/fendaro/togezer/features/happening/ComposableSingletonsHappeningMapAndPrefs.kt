/*
 * Holds ready-made composable bodies as properties of one internal object, which callers pass to
 * Compose slots instead of writing the same lambdas inline. Bodies with a RowScope receiver fit
 * row-content slots such as a Material3 Button's content. The ones without a receiver fit title,
 * icon, label or placeholder slots. Each Text looks up its string through stringResource while
 * composing, so the wording follows the current locale even though the lambda is shared.
 */
package fr.fendaro.togezer.features.happening

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R

/**
 * Each property holds one fixed composable body that never captures state, so one instance serves
 * every recomposition.
 */
internal object ComposableSingletonsHappeningMapAndPrefs {
  internal val jyVaisLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.happeningmapandprefs_j_y_vais), fontSize = 14.sp,
        fontWeight = FontWeight.Bold)
  }

  internal val detailsLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    // Opaque white at 14.sp and bold, so it stands out against the 11.sp labels below, whose white
    // is only half opaque.
    Text(stringResource(R.string.happeningmapandprefs_details), color = Color.White, fontSize =
        14.sp, fontWeight = FontWeight.Bold)
  }

  internal val syRendreLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.happeningmapandprefs_s_y_rendre), color = Color.White.copy(alpha
        = 0.5f), fontSize = 11.sp)
  }

  internal val partagerLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.happeningmapandprefs_partager), color = Color.White.copy(alpha
        = 0.5f), fontSize = 11.sp)
  }

  internal val fermerLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    // An alpha of 0.3f keeps white's RGB but lets 70% of the background through, which makes this
    // the faintest of the row labels.
    Text(stringResource(R.string.happeningmapandprefs_fermer), color = Color.White.copy(alpha
        = 0.3f), fontSize = 11.sp)
  }

  internal val preferencesHappeningsTitle: @Composable() (() -> Unit) = @Composable {
    Text(stringResource(R.string.happeningmapandprefs_preferences_happenings), fontSize =
        16.sp)
  }

  internal val closeIcon: @Composable() (() -> Unit) = @Composable {
    // "Fermer" is the content description that accessibility services read out. It is a literal
    // rather than a string resource.
    Icon(Icons.Default.Close, "Fermer")
  }

  internal val autresInteretsFieldLabel: @Composable() (() -> Unit) = @Composable {
    Text(stringResource(R.string.happeningmapandprefs_autres_interets), fontSize = 12.sp)
  }

  internal val karaokeEscapeGamePlaceholder: @Composable() (() -> Unit) = @Composable {
    Text(stringResource(R.string.happeningmapandprefs_karaoke_escape_game), fontSize =
        12.sp)
  }

  internal val enregistrerLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    // Reads the potes_enregistrer key, so editing that string also changes this label.
    Text(stringResource(R.string.potes_enregistrer), fontWeight = FontWeight.Bold)
  }
}
