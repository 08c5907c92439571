package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

/**
 * Same fixed-lambda pattern as the other batch; each value is created once and reused.
 */
internal object ComposableSingletonsTier3Batch3 {
    val `lambda$_456469725`: @Composable () -> Unit = {
        Text("📷 Scanner QR", fontWeight = FontWeight.Bold)
    }

    /**
     * Unlike the close icon in the other batch, this description is a hardcoded French string, not
     * a string resource.
     */
    val `lambda$1420582256`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Fermer", tint = OnSurfaceMuted)
    }

    /**
     * RowScope receiver fits button content; white bold text assumes a filled button.
     */
    val `lambda$_2045384102`: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir le scanner", color = Color.White, fontWeight = FontWeight.Bold)
    }

    val `lambda$_579880731`: @Composable () -> Unit = {
        Text("Saisir le code", color = OnSurfaceMuted)
    }

    val `lambda$_830815599`: @Composable RowScope.() -> Unit = {
        Text(text = "Valider le code", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
