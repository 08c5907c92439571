/*
 * Keeps four text lambdas for the pending-invitation sheet, each created once and stored in a
 * field so every caller reuses the same instance across recompositions. Three take a RowScope
 * receiver, which matches the content slot of Material 3 buttons, and one takes no receiver. Each
 * lambda looks up its string resource when it is composed.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

internal object ComposableSingletonsInvitationsEnAttenteSheetKt {

    internal val retirerLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.bande_invitation_retirer),
            color = Error,
            fontWeight = FontWeight.Bold
        )
    }

    internal val garderLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.bande_invitation_garder),
            color = OnSurfaceMuted
        )
    }

    /**
     * It has no receiver, so it fits a plain composable slot rather than a row.
     */
    internal val retirerTexteLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.bande_invitation_retirer_texte),
            color = OnSurfaceMuted
        )
    }

    /**
     * It has the same text, colour and weight as retirerLabel, but it is a separate instance, so
     * editing one leaves the other unchanged.
     */
    internal val retirerConfirmationLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.bande_invitation_retirer),
            color = Error,
            fontWeight = FontWeight.Bold
        )
    }
}
