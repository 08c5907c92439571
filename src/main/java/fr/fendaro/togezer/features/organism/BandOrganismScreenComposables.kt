/*
 * Two reusable composable lambdas with fixed French strings: a bold white title and a
 * semi-transparent white close icon.
 */
package fr.fendaro.togezer.features.organism

import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable

object BandOrganismScreenComposables {
    /**
     * Stored as a lambda value so it can be passed straight as a composable slot argument.
     */
    val titleComposable: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Organisme de la bande",
            color = androidx.compose.ui.graphics.Color.White,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        )
    }

    /**
     * The tint keeps 70% opacity of white, and the content description gives the accessibility
     * label.
     */
    val closeIconComposable: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Close,
            contentDescription = "Fermer",
            tint = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f),
        )
    }
}
