/*
 * Defines the fixed pieces of the referral screen as composable lambdas held in one object, so
 * each is built once and passed by reference into slots. The receiver type shows where each one
 * fits: plain lambdas for title and icon slots, RowScope for button content, and LazyItemScope for
 * items of a lazy list. Most texts are French strings written in the code. Only the close icon
 * description and the ten-friend reward come from resources. The four reward rows all call
 * RewardRow with an emoji, a theme colour, a title and a reward text.
 */
package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerViolet
import fr.fendaro.togezer.ui.theme.TogezerYellow

// Shared composable lambdas of the referral screen
object ComposableSingletonsReferralScreen {
    /**
     * A string written in the code, not a resource, so it stays the same in every locale; it
     * starts with an escaped surrogate pair.
     */
    internal val parrainageTitle: @Composable () -> Unit = {
        Text(
            text = "\ud83c\udf81 Parrainage",
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * The content description comes from resources, so accessibility services read it in the
     * user's language; the muted tint keeps the icon below the title in emphasis.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.close),
            tint = OnSurfaceMuted
        )
    }
    /**
     * Section header at 10sp, Black weight and 40% of the muted colour; recompensesLabel repeats
     * this exact style, so change both together.
     */
    internal val partagerLabel: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "PARTAGER",
            color = OnSurfaceMuted.copy(alpha = 0.4f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
        )
    }
    /**
     * Modifier order matters: fillMaxWidth comes first so the gradient spans the full width, and
     * padding comes after background so the 14dp vertical space lies inside the painted rounded
     * shape; moving padding before background would shrink the painted area.
     */
    internal val inviterMesAmisContent: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().background(brush = Brush.linearGradient(colors = listOf(
                TogezerViolet,
                TogezerPink
            )), shape = RoundedCornerShape(14.dp)).padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            // The Box's contentAlignment centres this text, so the text sets no alignment of its
            // own.
            Text(
                text = "\ud83d\udce8 Inviter mes amis",
                color = Color.White,
                fontWeight = FontWeight.Black
            )
        }
    }
    /**
     * Same style as partagerLabel, so the two section headers stay alike.
     */
    internal val recompensesLabel: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "RÉCOMPENSES",
            color = OnSurfaceMuted.copy(alpha = 0.4f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
        )
    }
    /**
     * Reward tiers are fixed display text; the counts and points here are strings and are not
     * computed from any referral count.
     */
    internal val premierAmiRow: @Composable LazyItemScope.() -> Unit = {
        RewardRow(
            emoji = "\ud83d\udc64",
            color = TogezerMint,
            title = "1er ami",
            reward = "+100 points"
        )
    }
    /**
     * Each tier passes its own theme colour to RewardRow; this one uses cyan.
     */
    internal val troisAmisRow: @Composable LazyItemScope.() -> Unit = {
        RewardRow(
            emoji = "\ud83d\udc65",
            color = TogezerCyan,
            title = "3 amis",
            reward = "+300 points bonus"
        )
    }
    /**
     * The yellow tier, whose reward text names both a badge and points.
     */
    internal val cinqAmisRow: @Composable LazyItemScope.() -> Unit = {
        RewardRow(
            emoji = "\ud83c\udfc6",
            color = TogezerYellow,
            title = "5 amis",
            reward = "Badge Ambassadeur + 1000 points"
        )
    }
    /**
     * Unlike the three tiers above, the reward text comes from a string resource, read at
     * composition, so it follows the locale.
     */
    internal val dixAmisRow: @Composable LazyItemScope.() -> Unit = {
        RewardRow(
            emoji = "\ud83d\udc8e",
            color = TogezerViolet,
            title = "10 amis",
            reward = stringResource(R.string.parrainage_premium_retire)
        )
    }
    /**
     * A fixed 16dp gap placed as a list item, so it scrolls along with the rest of the content.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }
}
