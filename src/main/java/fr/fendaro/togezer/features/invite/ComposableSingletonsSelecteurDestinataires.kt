package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.Error

// Shared composable lambdas of the recipient selector
object ComposableSingletonsSelecteurDestinataires {
    /**
     * Dialog title for manual entry, drawn in onBackground so it stays readable on the dialog
     * surface.
     */
    internal val `lambda$310168639`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_saisie_titre),
            color = OnBackground
        )
    }
    /**
     * Uses the default text styling, so it follows whatever slot it is placed in.
     */
    internal val `lambda$1115824847`: @Composable () -> Unit = {
        Text(stringResource(R.string.selecteur_saisie_nom))
    }
    /**
     * The confirm action is Bold mint, so it stands apart from the muted cancel action.
     */
    internal val `lambda$1514779494`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_saisie_ajouter),
            color = TogezerMint,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * The same cancel string appears again further down for the removal dialog. The two must stay
     * in sync if either changes.
     */
    internal val `lambda$2063319716`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_annuler),
            color = OnSurfaceMuted
        )
    }
    /**
     * Title of the removal confirmation dialog.
     */
    internal val `lambda$1912898203`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_retirer_confirmer_titre),
            color = OnBackground
        )
    }
    /**
     * The removal action uses the error color, which marks it as destructive compared with cancel.
     */
    internal val `lambda$150641300`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_retirer),
            color = Error,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Cancel for the removal dialog. It is styled the same as the earlier cancel.
     */
    internal val `lambda$306883478`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_annuler),
            color = OnSurfaceMuted
        )
    }
    /**
     * Reuses the close string as the content description, so the icon and the text buttons
     * announce the same words.
     */
    internal val `lambda$183732081`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.selecteur_fermer),
            tint = OnSurfaceMuted
        )
    }
    /**
     * A small 12sp Bold mint action for restoring masked entries.
     */
    internal val `lambda$1073961470`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_masques_retablir),
            color = TogezerMint,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Unstyled label for removal. The PersonRemove icon below is its visual pair.
     */
    internal val `lambda$_1848703504`: @Composable () -> Unit = {
        Text(stringResource(R.string.selecteur_retirer))
    }
    /**
     * The content description is null because the paired label already names the action. This
     * keeps screen readers from reading it twice.
     */
    internal val `lambda$_1922975373`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PersonRemove,
            contentDescription = null
        )
    }
    /**
     * Close text is in togezerNight at Black weight, for a light background. The white variant
     * below serves dark backgrounds.
     */
    internal val `lambda$_1478093444`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_fermer),
            color = TogezerNight,
            fontWeight = FontWeight.Black
        )
    }
    /**
     * Close text at 70% white alpha, for dark backgrounds.
     */
    internal val `lambda$1378771674`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_fermer),
            color = Color.White.copy(alpha = 0.7f)
        )
    }
}
