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
    /**
     * Each lambda holds fixed content and is built once, so every composition reuses the same
     * instance.
     */
    internal val `lambda$1444964175`: @Composable RowScope.() -> Unit = {
        Text("🔀 Calculer les trajets", fontSize = 15.sp, fontWeight = FontWeight.Black)
    }

    internal val `lambda$1611678490`: @Composable RowScope.() -> Unit = {
        Text("← Retour", color = Color.White.copy(alpha = 0.5f))
    }

    /**
     * Takes no RowScope, unlike the others, so it fits a field label slot rather than a button
     * row.
     */
    internal val `lambda$-1588239367`: @Composable () -> Unit = {
        Text("Adresse ou ville", fontSize = 12.sp)
    }

    internal val `lambda$-1955181542`: @Composable RowScope.() -> Unit = {
        Text("🔄 Recalculer", color = TogezerViolet)
    }

    internal val `lambda$-462568637`: @Composable RowScope.() -> Unit = {
        Text("Voir tous les modes de transport →", color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp)
    }
}
