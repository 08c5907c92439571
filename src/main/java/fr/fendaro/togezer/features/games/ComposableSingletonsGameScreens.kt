/*
 * Holds the shared composable pieces of the game screens: text labels, spacers and close icons,
 * each created once with the object and reused. The receiver type decides where each piece fits:
 * RowScope for button content, LazyItemScope for items of a lazy list, and no receiver for plain
 * slots such as icons. Colors come from the theme values OnSurfaceMuted and TogezerYellow, often
 * with reduced alpha.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerYellow

internal object ComposableSingletonsGameScreens {

    @JvmField
    val lancerUnJeuLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.games_lancer_un_jeu), fontWeight = FontWeight.Bold)
    }

    /**
     * The second argument is the contentDescription, taken from a resource so accessibility
     * services read it in the current locale.
     */
    @JvmField
    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            stringResource(R.string.close),
            tint = OnSurfaceMuted,
        )
    }

    /**
     * An alpha of 0.6 draws OnSurfaceMuted at 60% opacity. copy replaces the color's alpha rather
     * than multiplying it, so any alpha already in the theme color is discarded.
     */
    @JvmField
    val choisisUnJeuLabel: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.games_choisis_un_jeu_pour),
            color = OnSurfaceMuted.copy(alpha = 0.6f),
            fontSize = 13.sp,
        )
    }

    /**
     * Adds 16dp of vertical space as its own lazy-list item.
     */
    @JvmField
    val spacer16: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    /**
     * Uses the same icon, description and tint as closeIcon, kept as a separate field.
     */
    @JvmField
    val closeIconAlt: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            stringResource(R.string.close),
            tint = OnSurfaceMuted,
        )
    }

    /**
     * The padding modifier is applied to the Text itself, so a 6dp horizontal and 2dp vertical
     * margin surrounds the 9sp glyphs and enlarges the label's footprint.
     */
    @JvmField
    val mjLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.games_mj),
            color = TogezerYellow,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }

    @JvmField
    val closeIconSecondary: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            stringResource(R.string.close),
            tint = OnSurfaceMuted,
        )
    }

    @JvmField
    val retourEvenementLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.games_retour_a_l_evenement), color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * This heading and actionsMjLabel share 10sp black weight at 40% of OnSurfaceMuted's opacity.
     */
    @JvmField
    val voterPourEliminerLabel: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.games_voter_pour_eliminer), color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 10.sp, fontWeight = FontWeight.Black)
    }

    @JvmField
    val actionsMjLabel: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.games_actions_mj), color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 10.sp, fontWeight = FontWeight.Black)
    }

    @JvmField
    val spacer16Alt: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
