/*
 * Shows the AI request quota for AI_CALLS as a full-screen dark panel with a title row and close
 * button. Premium status, used count, ceiling and remaining count are all read from
 * UsageQuotaManager each time the screen composes. From these it draws either a single
 * unlimited-premium line, or a used-over-ceiling counter with a progress bar and a
 * remaining-requests sentence. The close button only calls onDismiss, so hiding the screen is up
 * to the caller.
 */
package fr.fendaro.togezer.features.freemium

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Accent for the premium line and the progress bar; it is the theme's mint color.
 */
private val AccentViolet = TogezerMint

/** Mon quota IA : ce que j'ai utilisé de mes demandes IA sur la période, ou l'illimité du Premium. */
@Composable
fun AIQuotaScreen(onDismiss: () -> Unit) {
    val premium = UsageQuotaManager.estPremium()
    val q = UsageQuotaManager.Quota.AI_CALLS
    val utilise = UsageQuotaManager.utilise(q)
    val plafond = UsageQuotaManager.plafond(q)
    Column(
        Modifier.fillMaxSize().background(BackgroundDark).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🤖 Quota IA", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Fermer", tint = Color.White) }
        }
        // For Premium, the counter, bar and remaining line are all left out.
        if (premium) {
            Text("Premium : demandes IA illimitées", color = AccentViolet, fontWeight = FontWeight.Bold)
        } else {
            Text("$utilise / $plafond demandes IA utilisées", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The ratio is clamped to 0..1, so overuse just fills the bar: 7 of 10 gives 0.7, and
            // 12 of 10 gives 1. A ceiling of zero or less shows a full bar and avoids dividing by
            // zero.
            LinearProgressIndicator(
                progress = { if (plafond > 0) (utilise.toFloat() / plafond).coerceIn(0f, 1f) else 1f },
                modifier = Modifier.fillMaxWidth(), color = AccentViolet,
            )
            Text("Il te reste ${UsageQuotaManager.restant(q, false)} demande(s) sur la période.", color = OnSurfaceMuted)
        }
    }
}
