/*
 * Top-level icon lambdas for an insight card's close and share actions, passed into composable
 * slots; their content descriptions are French strings read by screen readers.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

/**
 * 14dp at 30% alpha, so it is smaller and fainter than the share icon below.
 */
internal val InsightCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Fermer",
        modifier = Modifier.size(14.dp),
        tint = Color.White.copy(alpha = 0.3f)
    )
}

/**
 * 18dp at 40% alpha, so sharing stands out more than closing.
 */
internal val InsightShareIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Share,
        contentDescription = "Partager",
        modifier = Modifier.size(18.dp),
        tint = Color.White.copy(alpha = 0.4f)
    )
}
