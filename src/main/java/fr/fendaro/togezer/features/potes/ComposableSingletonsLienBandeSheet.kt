/*
 * Top-level values hold the button labels for the share-link sheet and the accept/refuse inbox
 * actions. Each value is a composable lambda with a RowScope receiver, so it fits any Row-based
 * content slot. Each one shows a localized string styled with a theme color and weight. Because
 * they are top-level vals, each lambda instance is created once and reused wherever it is passed.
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
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * No color is given, so the text takes its color from the surrounding content color.
 */
internal val partagerLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.bande_lien_partager),
        fontWeight = FontWeight.Bold,
    )
}

@Suppress("ktlint:standard:function-naming")
internal val regenererLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bande_lien_regenerer), color = TogezerMint)
}

/**
 * The error color plus semi-bold marks revoking as the destructive choice next to the mint
 * regenerate label.
 */
@Suppress("ktlint:standard:function-naming")
internal val revoquerLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.bande_lien_revoquer),
        color = Error,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Refuse is muted and accept is bold mint, so the two inbox actions read as secondary and primary.
 */
@Suppress("ktlint:standard:function-naming")
internal val refuserLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.inbox_refuser), color = OnSurfaceMuted)
}

@Suppress("ktlint:standard:function-naming")
internal val accepterLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.inbox_accepter),
        color = TogezerMint,
        fontWeight = FontWeight.Bold,
    )
}
