/*
 * Holds reusable Compose content lambdas for engagement screens, each created once when the object
 * initializes and then shared by every caller. Those typed with a RowScope receiver fit button
 * content slots; the plain ones fit slots that expect () -> Unit.
 */
package fr.fendaro.togezer.features.engagement

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerPink

object ComposableSingletonsAndroidEngagementBatch {
 /**
  * Uses a literal string rather than a string resource, with small padding around it.
  */
 internal val actuelLabel: @Composable () -> Unit =
    { Text("ACTUEL", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = TogezerPink, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold) }
 internal val closeIcon: @Composable () -> Unit = { Text("✕", color = Color.White.copy(alpha = 0.6f), fontSize = 24.sp) }
 /**
  * stringResource runs inside the lambda, so the text is resolved at each composition from the
  * current configuration, not when the object is created.
  */
 internal val launchSlideshowButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.androidengagementbatch_lancer_le_diaporama), fontSize = 16.sp, fontWeight = FontWeight.Bold) }
 internal val logoutButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.androidengagementbatch_se_deconnecter), color = Color.White, fontWeight = FontWeight.SemiBold) }
 /**
  * Red text here and in the delete button below sets destructive actions apart from the white
  * logout text.
  */
 internal val deleteAccountButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.androidengagementbatch_supprimer_mon_compte), color = Color.Red, fontWeight = FontWeight.SemiBold) }
 internal val deleteTextButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.delete), color = Color.Red) }
 internal val cancelTextButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
 /**
  * Title and message form a pair, typed without RowScope so they suit dialog title and text slots.
  */
 internal val deleteAccountText: @Composable () -> Unit = { Text(stringResource(R.string.androidengagementbatch_supprimer_le_compte)) }
 internal val irreversibleActionText: @Composable () -> Unit = { Text(stringResource(R.string.profile_cette_action_est_irreversible)) }
 internal val exportStoryButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.androidengagementbatch_exporter_la_story), fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}
