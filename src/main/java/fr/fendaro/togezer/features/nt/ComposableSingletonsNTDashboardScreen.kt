/*
 * Holds three reusable composable lambdas for the NT dashboard: an edit icon in white at 70%
 * alpha, a close icon tinted with the muted surface color and labelled from the close string
 * resource, and a 16 dp spacer.
 */
package fr.fendaro.togezer.features.nt

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

object `ComposableSingletons$NTDashboardScreenKt` {
  internal val editIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Edit, "Editer", tint = Color.White.copy(alpha = 0.7f))
  }

  internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnSurfaceMuted)
  }

  /**
   * Has a LazyItemScope receiver, so it can only be passed where lazy list item content is
   * expected.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
  }
}
