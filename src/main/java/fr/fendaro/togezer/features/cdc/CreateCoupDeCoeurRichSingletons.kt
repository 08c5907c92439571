/*
 * Holds composable lambdas with fixed French text for creating a coup de cœur: two bold white
 * titles and two close icons.
 */
package fr.fendaro.togezer.features.cdc

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

object CreateCoupDeCoeurRichSingletons {
    val commentTitleText: @Composable () -> Unit = { Text("Comment ajouter ton coup de cœur ?", color = Color.White, fontWeight = FontWeight.Bold) }
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Fermer", tint = Color.White.copy(alpha = 0.7f)) }
    val nouveauTitleText: @Composable () -> Unit = { Text("Nouveau coup de cœur", color = Color.White, fontWeight = FontWeight.Bold) }
    /**
     * It has the same Close icon and 70% white tint as closeIcon, but its description says Annuler
     * instead of Fermer.
     */
    val annulerIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Annuler", tint = Color.White.copy(alpha = 0.7f)) }
}
