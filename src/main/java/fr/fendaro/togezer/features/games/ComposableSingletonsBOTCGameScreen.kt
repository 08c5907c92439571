/*
 * Holds the text labels of the BOTC game screen as shared composable lambdas. Six take RowScope to
 * fill button content, and nomDuJoueurLabel takes no receiver. Each is created once with the
 * object and reused, and its strings are resolved from resources at composition.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import fr.fendaro.togezer.R

internal object ComposableSingletonsBOTCGameScreen {

    @JvmField
    val retourLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.happening_retour), color = Color.White.copy(alpha = 0.5f))
    }

    /**
     * With no receiver it fits slots typed () -> Unit. An alpha of 0.3 draws the white text at 30%
     * opacity.
     */
    @JvmField
    val nomDuJoueurLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.botcgame_nom_du_joueur), color = Color.White.copy(alpha = 0.3f))
    }

    /**
     * This is a literal symbol rather than a resource, so it stays the same in every locale.
     */
    @JvmField
    val plusLabel: @Composable RowScope.() -> Unit = {
        Text(text = "+")
    }

    @JvmField
    val closeSymbol: @Composable RowScope.() -> Unit = {
        Text("✕", color = Color.White.copy(alpha = 0.3f))
    }

    @JvmField
    val premiereNuitLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.botcgame_premiere_nuit), fontWeight = FontWeight.Black)
    }

    @JvmField
    val retourAuJourLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.botcgame_retour_au_jour), fontWeight = FontWeight.Black)
    }

    @JvmField
    val nouvellePartieLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.botcgame_nouvelle_partie), fontWeight = FontWeight.Black)
    }
}
