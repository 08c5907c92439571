/*
 * Holds fixed Compose text contents for the transport screen's buttons and one field placeholder.
 * Each is a composable lambda stored as a property of the object, so it is created once and every
 * caller reuses the same instance across recompositions.
 */
package fr.fendaro.togezer.features.transport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerViolet

// Shared button and field contents used by the OnYVaScreen
object ComposableSingletonsOnYVaScreen {
    internal val calculerLesTrajetsLabel: @Composable RowScope.() -> Unit = {
        Text("🔀 Calculer les trajets", fontSize = 15.sp, fontWeight = FontWeight.Black)
    }

    internal val retourLabel: @Composable RowScope.() -> Unit = {
        Text("← Retour", color = Color.White.copy(alpha = 0.5f))
    }

    /**
     * Unlike the other properties, this lambda has no RowScope receiver, so it fits a plain
     * composable slot such as a text field placeholder rather than a button's row content.
     */
    internal val adresseOuVillePlaceholder: @Composable () -> Unit = {
        Text("Adresse ou ville", fontSize = 12.sp)
    }

    internal val recalculerLabel: @Composable RowScope.() -> Unit = {
        Text("🔄 Recalculer", color = TogezerViolet)
    }

    internal val voirTousLesModesLabel: @Composable RowScope.() -> Unit = {
        Text("Voir tous les modes de transport →", color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp)
    }
}
