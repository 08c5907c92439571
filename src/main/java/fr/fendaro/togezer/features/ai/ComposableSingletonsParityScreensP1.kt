/*
 * RowScope content lambdas for a back button slot, each drawing a left arrow and the localized
 * back string in half-transparent white.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import fr.fendaro.togezer.R

// Back button label
internal val ParityBackButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "← " + stringResource(R.string.parity_screens_p1_retour),
        color = Color.White.copy(alpha = 0.5f)
    )
}

/**
 * Identical in text and color to ParityBackButtonLabel; changing one does not change the other.
 */
internal val ParityBackButtonLabelSecondary: @Composable RowScope.() -> Unit = {
    Text(
        text = "← " + stringResource(R.string.parity_screens_p1_retour),
        color = Color.White.copy(alpha = 0.5f)
    )
}
