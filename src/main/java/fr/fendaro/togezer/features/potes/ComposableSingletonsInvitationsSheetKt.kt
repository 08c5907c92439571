/*
 * Keeps the text lambdas for the invitations sheet as fields created once and reused across
 * recompositions. The receiver types vary: none for the title, RowScope for the button labels and
 * LazyItemScope for list content. Each lambda looks up its string resource during composition.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint

internal object `ComposableSingletons$InvitationsSheetKt` {

    internal val invitationsTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.invitations_titre),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The 0.6 alpha fades the close label further than OnSurfaceMuted alone would.
     */
    internal val fermerLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.selecteur_fermer),
            color = OnSurfaceMuted.copy(alpha = 0.6f)
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as lazy-list item content. Its size
     * is fixed at 14 sp instead of coming from the theme.
     */
    internal val aucuneInvitationLabel: @Composable (LazyItemScope.() -> Unit) = {
        val text = stringResource(R.string.invitations_aucune)
        val fontSize = 14.sp
        Text(
            text = text,
            color = OnSurfaceMuted,
            fontSize = fontSize
        )
    }

    /**
     * The mint colour and SemiBold weight set it apart from the muted labels.
     */
    internal val voirActusLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.invitations_voir_actus),
            color = TogezerMint,
            fontWeight = FontWeight.SemiBold
        )
    }
}
