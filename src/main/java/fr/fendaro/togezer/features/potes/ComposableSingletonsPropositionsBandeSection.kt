/*
 * Top-level composable lambdas hold the texts of the propositions section: a close label, a
 * discard label and an empty-list message. The close and discard labels take a RowScope receiver
 * for Row-based slots. The empty message takes a LazyItemScope receiver, so it can be passed
 * directly as the content of a lazy list item.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

@Suppress("ktlint:standard:function-naming")
internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.close), color = OnSurfaceMuted)
}

/**
 * A full-width box with 40dp top padding centers the message horizontally in the list, where
 * otherwise it would hug the start edge.
 */
@Suppress("ktlint:standard:function-naming")
internal val propositionsVideLabel: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
        // The fixed 14sp size and muted color keep the empty-state text less prominent than the
        // proposition rows.
        Text(stringResource(R.string.bande_propositions_plus_aucune), color = OnSurfaceMuted, fontSize = 14.sp)
    }
}

@Suppress("ktlint:standard:function-naming")
internal val ecarterLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bande_proposition_ecarter), color = OnSurfaceMuted)
}
