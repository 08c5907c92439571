/*
 * Keeps four composable lambdas for the quick poll UI as fields of one object, so each is a single
 * lambda instance created with the object and reused on every access. Three take no receiver and
 * draw a bold title, a muted close icon and a small red delete icon; the fourth runs in a lazy
 * list item scope and adds vertical space.
 */
package fr.fendaro.togezer.features.quickpoll

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

object ComposableSingletonsQuickPoll {

    // -------------------------------------------------------------------------
    // Title text
    // -------------------------------------------------------------------------
    internal val sondageRapideTitle: @Composable () -> Unit = {
        Text("Sondage rapide", fontWeight = FontWeight.Bold)
    }

    // -------------------------------------------------------------------------
    // Close icon
    // -------------------------------------------------------------------------
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            stringResource(R.string.close),
            tint = OnSurfaceMuted,
        )
    }

    // -------------------------------------------------------------------------
    // Delete icon
    // -------------------------------------------------------------------------
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.RemoveCircle,
            stringResource(R.string.delete),
            Modifier.size(18.dp),
            Error.copy(0.6f),
        )
    }

    // -------------------------------------------------------------------------
    // Spacer list item
    // -------------------------------------------------------------------------
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
