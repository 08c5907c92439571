/*
 * Holds fixed composable lambdas for a bill-splitting screen: a bold title, close, add and
 * add-person icons, three muted hint texts, an uppercase section label and a spacer. Each is a val
 * on a singleton object, so every caller receives the same lambda instance. Text comes from string
 * resources when the lambda is composed, and colors come from theme constants. Two lambdas have a
 * LazyItemScope receiver, so they can only be invoked as lazy list item content. No state is
 * shared and no call order is required.
 */
@file:Suppress("ktlint:standard:function-naming")

package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerViolet

internal object ComposableSingletonsSplitBillScreenKt {
    val splitDeNoteTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.splitbill_split_de_note),
            fontWeight = FontWeight.Bold,
        )
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(id = R.string.close),
            tint = OnSurfaceMuted,
        )
    }

    /**
     * The label is a hard-coded literal rather than a string resource, so it stays the same in
     * every locale; alpha 0.4 keeps it fainter than the body text.
     */
    val articlesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "ARTICLES",
            color = OnSurfaceMuted.copy(alpha = 0.4f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
        )
    }

    val articlePlaceholder: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.splitbill_article),
            color = OnSurfaceMuted.copy(alpha = 0.3f),
            fontSize = 13.sp,
        )
    }

    /**
     * Uses the same 0.3 alpha and 13 sp size as the other two hint texts, so all three look alike.
     */
    val euroPlaceholder: @Composable () -> Unit = {
        Text(
            text = "\u20ac", // '€'
            color = OnSurfaceMuted.copy(alpha = 0.3f),
            fontSize = 13.sp,
        )
    }

    val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(id = R.string.add),
            tint = TogezerViolet,
        )
    }

    val prenomPlaceholder: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.microgaps_prenom),
            color = OnSurfaceMuted.copy(alpha = 0.3f),
            fontSize = 13.sp,
        )
    }

    /**
     * Reuses the generic add description, so screen readers announce this icon the same way as
     * addIcon.
     */
    val personAddIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PersonAdd,
            contentDescription = stringResource(id = R.string.add),
            tint = TogezerViolet,
        )
    }

    /**
     * Adds a fixed 16 dp gap as an item inside a lazy list.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }
}
