/*
 * Holds the shared composable pieces of the Android game screens: titles, labels, and arrow or
 * play icons, each built once with the object and reused by every caller. Receiver types match the
 * slot each piece fills: RowScope for button content, LazyItemScope for lazy-list items, and none
 * for title or icon slots. Text comes from resources at composition, except for the literal OK and
 * Retour strings.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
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
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.TogezerViolet

internal object ComposableSingletonsGameScreensAndroid {

    @JvmField
    val jeuxEnSoireeTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.game_screens_android_jeux_en_soiree), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }

    /**
     * The contentDescription is the fixed literal Retour rather than a resource, so screen readers
     * announce it unchanged in every locale.
     */
    @JvmField
    val retourIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Retour", tint = Color.White)
    }

    /**
     * The 8dp bottom padding is applied inside the item, so it separates this text from the next
     * list item.
     */
    @JvmField
    val animezSoireesLabel: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.game_screens_android_animez_vos_soirees_sans_materiel_tout), modifier = Modifier.padding(bottom = 8.dp), color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
    }

    @JvmField
    val retourIconSecond: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Retour", tint = Color.White)
    }

    @JvmField
    val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK", color = TogezerViolet, fontWeight = FontWeight.Bold)
    }

    @JvmField
    val tonRoleLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.game_screens_android_ton_role), color = Color.White, fontWeight = FontWeight.Black)
    }

    @JvmField
    val prenomLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.game_screens_android_prenom_du_joueur), color = Color.White.copy(alpha = 0.3f))
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    @JvmField
    val playIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PlayArrow, null, tint = TogezerViolet)
    }

    /**
     * Draws the same arrow as retourIcon, but with no description and in white at 30% opacity.
     */
    @JvmField
    val arrowBackMutedIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, null, tint = Color.White.copy(alpha = 0.3f))
    }

    @JvmField
    val distribuerRolesLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.game_screens_android_distribuer_les_roles_players_size_joueurs), fontWeight = FontWeight.Bold)
    }

    @JvmField
    val commencerLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.game_screens_android_commencer_la_partie), fontWeight = FontWeight.Bold)
    }

    /**
     * Error is the color imported from the app's theme package. At 12sp this label is smaller than
     * the bold labels around it.
     */
    @JvmField
    val eliminerLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.game_screens_android_eliminer), color = Error, fontSize = 12.sp)
    }

    @JvmField
    val rejouerLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.game_screens_android_rejouer), fontWeight = FontWeight.Bold)
    }
}
