/*
 * Keeps fixed composable bodies for titles, close icons, button contents and a badge as properties
 * of one internal object, so each lambda is built once and shared. The row-content bodies place
 * their children left to right in the order they are written.
 */
package fr.fendaro.togezer.features.happening

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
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

internal object ComposableSingletonsLiveStreamScreen {
  internal val liveTitle: @Composable() (() -> Unit) = @Composable {
    Text(stringResource(R.string.eventdetail_live), fontWeight = FontWeight.ExtraBold)
  }

  internal val closeBroadcastIcon: @Composable() (() -> Unit) = @Composable {
    // With a null content description, accessibility services skip this icon, so any spoken label
    // has to come from the enclosing control.
    Icon(Icons.Default.Close, null)
  }

  internal val partagerLeLienDuLiveLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    // Within the row, the icon, an 8.dp spacer and the text sit side by side. The icon is shrunk
    // to 18.dp from Icon's 24.dp default.
    Icon(Icons.Default.Share, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.livestream_partager_le_lien_du), fontWeight =
        FontWeight.Bold)
  }

  internal val regarderMonLiveLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.livestream_regarder_mon_live), fontWeight =
        FontWeight.Bold)
  }

  internal val arreterLeLiveLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.livestream_arreter_le_live), fontWeight = FontWeight.Bold)
  }

  internal val liveBadgeLabel: @Composable() (() -> Unit) = @Composable {
    // A literal rather than a string resource, so the badge reads the same under every locale. The
    // padding adds 8.dp on each side and 3.dp above and below the text.
    Text("LIVE", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color =
        Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
  }

  internal val closeWatchIcon: @Composable() (() -> Unit) = @Composable {
    // Same body as closeBroadcastIcon but a separate property, so either one can change without
    // affecting the other.
    Icon(Icons.Default.Close, null)
  }
}
