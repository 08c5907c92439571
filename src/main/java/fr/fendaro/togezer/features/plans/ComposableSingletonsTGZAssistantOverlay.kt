/*
 * Draws a small 18 dp close icon tinted with OnSurfaceMuted at 30% alpha, so it stays faint.
 * Screen readers still announce it as "Fermer".
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

@Composable
internal fun AssistantCloseIcon() {
    Icon(Icons.Default.Close, contentDescription = "Fermer", modifier = Modifier.size(18.dp),
        tint = OnSurfaceMuted.copy(alpha = 0.3f))
}
