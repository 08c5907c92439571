/*
 * Holds ready-made composable lambdas for the coup de cœur detail screen: icons and labels with
 * fixed French text and colors. Because they are vals of an object, each lambda is built once and
 * every caller shares that reference.
 */
package fr.fendaro.togezer.features.cdc

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.theme.TogezerPink

object CoupDeCoeurDetailScreenSingletons {
    /**
     * White at 70% alpha is the muted tint shared by the close and share icons.
     */
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Fermer", tint = Color.White.copy(alpha = 0.7f)) }
    val shareIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, "Partager", tint = Color.White.copy(alpha = 0.7f)) }
    /**
     * This opaque ARGB tint sets the delete icon apart from the 70% white of the other icons.
     */
    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, "Supprimer", tint = Color(0xFFFF6B6B)) }
    /**
     * At 35% alpha, the placeholder reads dimmer than the 70% icons.
     */
    val commentPlaceholder: @Composable () -> Unit = { Text("Ton commentaire...", color = Color.White.copy(alpha = 0.35f)) }
    val yourRatingLabel: @Composable () -> Unit = { Text("Ta note", color = Color.White, fontWeight = FontWeight.Bold) }
    /**
     * It uses the same icon, description and tint as closeIcon, but is a separate lambda object.
     */
    val closeIconSecondary: @Composable () -> Unit = { Icon(Icons.Default.Close, "Fermer", tint = Color.White.copy(alpha = 0.7f)) }
    /**
     * The positional arguments are the modifier and tint, fixing the icon at 20dp in TogezerPink.
     */
    val favoriteIcon: @Composable () -> Unit = { Icon(Icons.Default.Favorite, "Coups de cœur", Modifier.size(20.dp), TogezerPink) }
}
