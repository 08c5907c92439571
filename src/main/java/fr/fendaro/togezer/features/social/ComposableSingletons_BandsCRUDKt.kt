/*
 * Holds composable lambdas as vals in an object, so callers can pass the same instance into icon,
 * text or button-content slots instead of writing a new lambda at each use. Each one draws a
 * single Icon or Text, reads its text from string resources and takes its color from partly
 * transparent white or one fixed hex color.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import fr.fendaro.togezer.R

internal object ComposableSingletons_BandsCRUDKt {
    /**
     * The content description is a hard-coded literal rather than a string resource, so it does
     * not follow the device language as the texts below do.
     */
    internal val `closeIcon`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Fermer",
            tint = Color.White.copy(alpha = 0.5f),
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons; confirmButtonLabel
     * reuses the same hex color but without the SemiBold weight.
     */
    internal val `desactiverButtonLabel`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.bande_desactiver),
            color = Color(0xFFE74C3C),
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Takes no receiver, so it fits a plain composable slot rather than button content.
     */
    internal val `desactiverDescription`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.bande_desactiver_texte),
            color = Color.White.copy(alpha = 0.7f),
        )
    }

    internal val `confirmButtonLabel`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.bande_desactiver_confirmer),
            color = Color(0xFFE74C3C),
        )
    }

    /**
     * Its alpha of 0.6 sits between the icon's 0.5 and the description's 0.7.
     */
    internal val `cancelButtonLabel`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel),
            color = Color.White.copy(alpha = 0.6f),
        )
    }
}
