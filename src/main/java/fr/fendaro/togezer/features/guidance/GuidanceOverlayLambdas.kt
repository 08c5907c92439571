/*
 * Holds a composable lambda that draws an 18 dp close icon in white at 60% opacity, with "Arrêter"
 * as its accessibility description.
 */
package fr.fendaro.togezer.features.guidance

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val closeIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Arrêter", modifier = Modifier.size(18.dp), tint = Color.White.copy(.6f))
}
