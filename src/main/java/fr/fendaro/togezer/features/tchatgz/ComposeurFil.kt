package fr.fendaro.togezer.features.tchatgz

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerNight

/**
 * Compose slot contents held as vals, so each lambda is built once and its instance is the same on
 * every recomposition; the strings still resolve at composition time through stringResource.
 */
internal object ComposeurFil {
    // -- "Ma copie" --
    val maCopieTitre: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.fil_ma_copie_titre),
            color = Color.White,
        )
    }

    /**
     * RowScope receiver lets this be passed straight to a button content slot; the 0.6 alpha marks
     * cancel as the secondary choice.
     */
    val maCopieAnnuler: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel),
            color = Color.White.copy(alpha = 0.6f),
        )
    }

    /**
     * Dark text with the heaviest weight, so the transfer action reads as the primary button on a
     * light container.
     */
    val transfertAction: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.transfert_action),
            color = TogezerNight,
            fontWeight = FontWeight.Black,
        )
    }

    // -- Dissolution d'un fil de groupe --
    val dissoudreTitre: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.fil_groupe_dissoudre),
            color = Color.White,
        )
    }

    /**
     * Body text at 0.7 alpha sits below the full-white title in the same dialog.
     */
    val dissoudreTexte: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.fil_groupe_dissoudre_texte),
            color = Color.White.copy(alpha = 0.7f),
        )
    }

    /**
     * Same look as maCopieAnnuler; both are kept so each dialog can change its cancel text on its
     * own.
     */
    val dissoudreAnnuler: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel),
            color = Color.White.copy(alpha = 0.6f),
        )
    }

    /**
     * Red confirm label flags that dissolving the group thread is destructive.
     */
    val dissoudreConfirmer: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.fil_groupe_dissoudre_confirmer),
            color = Color(0xFFE74C3C),
        )
    }

    /**
     * Uses the theme's muted color instead of white alpha, for surfaces where white would not fit.
     */
    val annulerDiscret: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel),
            color = OnSurfaceMuted,
        )
    }
}
