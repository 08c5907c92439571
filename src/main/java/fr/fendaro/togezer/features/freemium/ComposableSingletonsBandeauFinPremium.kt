/*
 * Defines a composable lambda that draws a small close icon. Because it is a top-level val, the
 * lambda is created once and reused rather than rebuilt on each composition.
 */
package fr.fendaro.togezer.features.freemium

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.R

/** Icône de fermeture du bandeau de fin premium. */
internal val bandeauFinPremiumLambda: @Composable () -> Unit =
    @Composable {
        // Copying white with alpha 0.5 gives a dimmed tint, and the 16 dp size keeps the icon
        // compact. Its accessibility label is read from a string resource during composition.
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource (R.string.premium_bandeau_masquer),
            modifier = Modifier.size(16.dp),
            tint = Color.White.copy(0.5f)
        )
    }
