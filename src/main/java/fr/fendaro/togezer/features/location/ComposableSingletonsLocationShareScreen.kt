/*
 * Holds four pieces of Compose UI as stored lambdas. Because they live in an object, a screen can
 * pass the same instances to its title, navigation icon and button content slots on every
 * recomposition. All text is read from string resources, so labels follow the device locale. The
 * two button contents take a RowScope receiver, so they can be placed directly into row-based
 * slots such as button content.
 */
package fr.fendaro.togezer.features.location

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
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
import fr.fendaro.togezer.ui.theme.TogezerCyan

/**
 * Shared composable lambdas used by the location share screen.
 */
internal object ComposableSingletonsLocationShareScreenKt {
  /**
   * White title at 18 sp in the heaviest weight. The string is resolved when the lambda runs, so
   * it must be invoked inside a composition.
   */
  internal val shareMyPositionTitle: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.location_share_screen_partager_ma_position),
          color = Color.White,
          fontSize = 18.sp,
          fontWeight = FontWeight.Black
      )
  }

  /**
   * Close icon tinted white. Its content description comes from resources, so accessibility
   * services announce it.
   */
  internal val closeIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Close,
          contentDescription = stringResource(R.string.close),
          tint = Color.White
      )
  }

  /**
   * Cyan share icon and cyan label separated by an 8 dp spacer. The icon has a null description
   * because the label next to it already names the action.
   */
  internal val copyLinkButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Share, contentDescription = null, tint = TogezerCyan)
    Spacer(Modifier.width(8.dp))
    Text(
        text = stringResource(R.string.location_share_screen_copier_le_lien),
        color = TogezerCyan,
        fontWeight = FontWeight.Bold
    )
  }

  /**
   * Label with no color set here, so it takes the content color supplied by the enclosing button.
   */
  internal val stopSharingButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.location_share_screen_arreter_le_partage),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
  }
}
