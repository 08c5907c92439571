/*
 * Holds three text lambdas for the installation invitation field, each created once in this object
 * and reused wherever a slot needs it. Each reads its string from resources at composition, so the
 * text follows the device locale. Their white alpha sets emphasis: 0.35 for champPlaceholder, 0.5
 * for aucuneLabel and full white for ouvrirLabel.
 */
package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R

// Shared composable lambdas of the installation invitation field
object ComposableSingletonsChampInvitationInstallation {
    /**
     * Takes no receiver, so it fits any plain composable slot; at 13sp and alpha 0.35 it is the
     * faintest of the three texts.
     */
    internal val champPlaceholder: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.invitation_installation_champ),
            color = Color.White.copy(alpha = 0.35f),
            fontSize = 13.sp
        )
    }
    /**
     * The RowScope receiver lets it go into slots whose content runs in a Row, as Material3 button
     * content does; full white, SemiBold and 15sp make it the strongest text.
     */
    internal val ouvrirLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.invitation_installation_ouvrir),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * Also a RowScope lambda, at 13sp and alpha 0.5, so its emphasis sits between the placeholder
     * and ouvrirLabel.
     */
    internal val aucuneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.invitation_installation_aucune),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 13.sp
        )
    }
}
