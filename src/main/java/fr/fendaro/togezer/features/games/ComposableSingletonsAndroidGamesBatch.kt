/*
 * Holds the game-launch and phase button labels as shared composable lambdas whose RowScope
 * receiver fits a button's content slot. Each lambda is created once with the object and reused by
 * every caller, while stringResource still resolves its text on each composition.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R

internal object ComposableSingletonsAndroidGamesBatch {

    @JvmField
    val lancerLaPartieLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.androidgamesbatch_lancer_la_partie), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    @JvmField
    val changerPhaseLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.androidgamesbatch_changer_phase), color = Color.White)
    }

    @JvmField
    val finLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.androidgamesbatch_fin), color = Color.Red)
    }

    @JvmField
    val lancerSpyfallLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.androidgamesbatch_lancer_spyfall), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    @JvmField
    val lancerTimeBombLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.androidgamesbatch_lancer_time_bomb), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
