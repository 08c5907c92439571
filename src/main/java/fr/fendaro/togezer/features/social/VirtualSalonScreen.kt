package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

/**
 * A null content description marks the close icon as decorative, so accessibility services skip
 * it.
 */
@Composable private fun closeIconLambda() { val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, null, tint = OnSurfaceMuted) }
}

/**
 * The hint reuses the muted text colour at 40% opacity, so it reads fainter than entered text.
 */
@Composable private fun messageHintLambda() { val hint: @Composable () -> Unit = { Text("Message...", color = OnSurfaceMuted.copy(alpha = 0.4f)) }
}

/**
 * The send icon is tinted white at 16dp, independent of the theme's muted colour.
 */
@Composable private fun sendIconLambda() { val sendIcon: @Composable () -> Unit = { Icon(Icons.Default.Send, null, Modifier.size(16.dp), tint = Color.White) }
}
