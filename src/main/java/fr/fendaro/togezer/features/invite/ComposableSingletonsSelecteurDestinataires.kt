/*
 * Holds the fixed titles, labels and icons of the recipient selector as composable lambdas, each
 * created once in this object and reused. Every text comes from a string resource, so all of them
 * follow the locale. Several lambdas share a string: selecteur_annuler, selecteur_retirer and
 * selecteur_fermer each appear more than once. Those lambdas differ only in colour or weight, so
 * editing one string changes every place that uses it. Mint marks the ajouter and retablir
 * actions, Error the retirer confirmation and OnSurfaceMuted both annuler labels.
 */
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
    internal val saisieTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_saisie_titre),
            color = OnBackground
        )
    }
    /**
     * Sets no colour or style, so it takes whatever the enclosing field applies to its label slot.
     */
    internal val saisieNomLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.selecteur_saisie_nom))
    }
    /**
     * Mint and Bold set this action apart from annulerSaisieLabel next to it, which stays muted.
     */
    internal val saisieAjouterLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_saisie_ajouter),
            color = TogezerMint,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Same string and colour as annulerRetirerLabel but kept as a separate lambda, so each can
     * change on its own.
     */
    internal val annulerSaisieLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_annuler),
            color = OnSurfaceMuted
        )
    }
    /**
     * Uses the same colour as saisieTitle, so both titles look alike.
     */
    internal val retirerConfirmerTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_retirer_confirmer_titre),
            color = OnBackground
        )
    }
    /**
     * The Error colour marks confirming as a removal; it shares its string with retirerMenuLabel.
     */
    internal val retirerConfirmerLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_retirer),
            color = Error,
            fontWeight = FontWeight.Bold
        )
    }
    internal val annulerRetirerLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_annuler),
            color = OnSurfaceMuted
        )
    }
    /**
     * Its description reuses selecteur_fermer, the same string as the two fermer labels.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.selecteur_fermer),
            tint = OnSurfaceMuted
        )
    }
    /**
     * At 12sp it is smaller than the other action labels here.
     */
    internal val masquesRetablirLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_masques_retablir),
            color = TogezerMint,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * No colour is set, so it takes the content colour of the slot it is placed in.
     */
    internal val retirerMenuLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.selecteur_retirer))
    }
    /**
     * The null description marks the icon as decorative, so accessibility services skip it and the
     * paired text must carry the meaning.
     */
    internal val personRemoveIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PersonRemove,
            contentDescription = null
        )
    }
    /**
     * Same string as fermerDiscretLabel, but TogezerNight and Black weight make it the stronger of
     * the two.
     */
    internal val fermerResultatsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_fermer),
            color = TogezerNight,
            fontWeight = FontWeight.Black
        )
    }
    /**
     * White at 70% alpha with default weight, the lower-emphasis of the two fermer labels.
     */
    internal val fermerDiscretLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.selecteur_fermer),
            color = Color.White.copy(alpha = 0.7f)
        )
    }
}
