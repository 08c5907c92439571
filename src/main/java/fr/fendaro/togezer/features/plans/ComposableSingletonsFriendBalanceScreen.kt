/*
 * Holds top-level composable lambdas for a screen's title bar and for items in a lazy list:
 * loading, section labels, an all-settled banner and a bottom spacer. Because each is a top-level
 * val, its lambda is built once and the same instance is reused, so passing it to a composable
 * creates no new lambda on each recomposition. The LazyItemScope receivers match the content
 * parameter of a lazy list's item builder.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.Success
import fr.fendaro.togezer.ui.theme.TogezerViolet

/**
 * Shared composable lambdas used by the friend balance screen.
 */

val soldesTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.friendbalance_titre), color = Color.White, fontWeight = FontWeight.Black)
}

/**
 * The content description comes from a string resource so accessibility services announce the
 * button; the white tint suits a dark bar.
 */
val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ArrowBack,
        stringResource(R.string.cd_back),
        tint = Color.White,
    )
}

/**
 * Filling the width and padding by 32dp centers the spinner within one list row, not within the
 * whole screen.
 */
val loadingContent: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = TogezerViolet)
    }
}

val emptyBalanceContent: @Composable LazyItemScope.() -> Unit = {
    EmptyBalanceState()
}

val aRegulariserLabel: @Composable LazyItemScope.() -> Unit = {
    SectionLabel(stringResource(R.string.friendbalance_a_regulariser))
}

/**
 * Modifier order matters: clip comes before background so the 8% tint keeps the 12dp rounded
 * corners, and padding comes last so the 14dp gap sits inside the tinted area.
 */
val toutAJourContent: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Success.copy(alpha = 0.08f))
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description makes accessibility services skip the icon, since the text
        // beside it carries the meaning.
        Icon(Icons.Default.CheckCircle, null, tint = Success)
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.friendbalance_tout_a_jour),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

val historiqueLabel: @Composable LazyItemScope.() -> Unit = {
    SectionLabel(stringResource(R.string.friendbalance_historique))
}

/**
 * A fixed 32dp gap after the last item keeps it off the bottom edge when the list is scrolled to
 * the end.
 */
val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(32.dp))
}
