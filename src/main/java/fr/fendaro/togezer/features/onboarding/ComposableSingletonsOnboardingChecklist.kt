/*
 * Keeps one composable lambda for the onboarding checklist: an 18 dp close icon, labelled by the
 * close string resource and tinted with the muted surface color at 30% alpha.
 */
package fr.fendaro.togezer.features.onboarding

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

object ComposableSingletonsOnboardingChecklistKt {
  /**
   * Created once as a val of the object, so every caller shares the same lambda instance.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        stringResource(R.string.close),
        Modifier.size(18.dp),
        tint = OnSurfaceMuted.copy(alpha = 0.3f)
    )
  }
}
