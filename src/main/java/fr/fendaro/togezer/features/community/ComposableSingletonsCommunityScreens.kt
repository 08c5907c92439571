package fr.fendaro.togezer.features.community

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R

/**
 * Singleton composable lambdas for features/community/CommunityScreens.kt.
 *
 * Static lambdas that don't capture composition state are kept here
 * as shared instances.
 */
@Suppress("RemoveRedundantQualifierName", "ClassName", "ObjectPropertyName")
internal object ComposableSingletonsCommunityScreens {

    // "Back" text button content
    internal val retourLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u2190 " + stringResource(R.string.community_screens_retour), color = Color.White.copy(alpha = 0.5f))
    }

    // Placeholder text for the code field
    internal val codePlaceholder: @Composable () -> Unit = {
        Text(text = stringResource(R.string.community_screens_code_ex_essec2026), color = Color.White.copy(alpha = 0.4f))
    }

    // Confirm button content
    internal val cEstPartiLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.community_screens_c_est_parti), color = TGZNight, fontSize = 15.sp, fontWeight = FontWeight.Black)
    }
}
