/*
 * Holds composable lambdas for a QR scanning screen in a singleton object, so each val is built
 * once and then reused. The RowScope labels fit row-based slots such as button content, and the
 * plain ones fit no-argument slots such as a title.
 */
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

internal object ComposableSingletonsTier3Batch3 {
    val scannerQrLabel: @Composable () -> Unit = {
        Text("📷 Scanner QR", fontWeight = FontWeight.Bold)
    }

    /**
     * The content description here is a fixed literal rather than a string resource, so it stays
     * the same whatever the device locale.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Fermer", tint = OnSurfaceMuted)
    }

    val ouvrirLeScannerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir le scanner", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * A muted colour without bold sets this option apart from the white bold RowScope labels.
     */
    val saisirLeCodeLabel: @Composable () -> Unit = {
        Text("Saisir le code", color = OnSurfaceMuted)
    }

    val validerLeCodeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Valider le code", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
