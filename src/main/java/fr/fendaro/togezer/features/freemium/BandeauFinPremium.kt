/*
 * Shows a gold banner counting down the last days of a launch-period Premium. joursRestantsPremium
 * turns the status source and end date into a whole number of days, or null when the banner should
 * not appear. BandeauFinPremium collects the quota manager's status flow and computes that count.
 * It also stays hidden until a timestamp stored in private SharedPreferences, which the close
 * button sets to now plus 24 hours and mirrors into local state so the banner disappears at once.
 */
package fr.fendaro.togezer.features.freemium

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerGold
import java.util.Date
import kotlin.math.ceil

private const val PREFS = "togezer_bandeau_premium"

private const val CLE_MASQUE = "masqueJusquA"

private const val FENETRE_JOURS = 30

/**
 * Milliseconds in 24 hours, used both for rounding days and for the dismiss delay.
 */
private const val JOUR_MS = 86_400_000L

/** Jours restants du Premium « lancement » avant la fin de période (null si non affichable). */
fun joursRestantsPremium(source: String?, echeance: Date?, maintenant: Date = Date()): Int? {
    // The source must be exactly "lancement", an end date must exist, and now must be strictly
    // before it; any other case yields null.
    if (source != "lancement") return null
    val fin = echeance ?: return null
    if (!maintenant.before(fin)) return null
    // N'afficher que dans les 30 derniers jours (pas des mois à l'avance).
    if (maintenant.time < fin.time - FENETRE_JOURS * JOUR_MS) return null
    val ms = fin.time - maintenant.time
    // Partial days round up: 1.5 days left gives 2 and one hour left gives 1, so the result is at
    // least 1 while before the end.
    return ceil(ms.toDouble() / JOUR_MS).toInt()
}

/**
 * Bandeau « ton accès Premium se termine dans X jours ».
 * Affiché uniquement quand l'abonnement Premium vient de la période de lancement
 * (`statut.value.source == "lancement"`). Fond doré, fermable pendant 24 h.
 */
@Composable
fun BandeauFinPremium() {
    val etat by UsageQuotaManager.statut.collectAsState()
    val contexte = LocalContext.current
    val prefs = remember { contexte.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    // A stored 0 means never closed, so only the date rules decide whether the banner shows.
    var masqueJusquA by remember { mutableLongStateOf(prefs.getLong(CLE_MASQUE, 0L)) }

    val jours = joursRestantsPremium(etat.source, etat.echeance) ?: return
    // Compared with the clock only when this composes, so after the 24 hours the banner returns on
    // the next recomposition.
    if (System.currentTimeMillis() < masqueJusquA) return  // fermé pour aujourd'hui

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TogezerGold.copy(alpha = 0.16f))
            .padding(horizontal = 14.dp)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("⏳", fontSize = 18.sp)
        Column(Modifier.weight(1f)) {
            // With jours at least 1, only exactly 1 picks the last-day string; larger counts are
            // formatted into the plural string.
            Text(
                text = if (jours <= 1) stringResource(R.string.premium_bandeau_dernier)
                       else stringResource(R.string.premium_bandeau, jours),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
            Text(stringResource(R.string.premium_bandeau_ensuite),
                color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
        }
        // Saving to preferences keeps the hide-until time across restarts, while updating the
        // state hides the banner immediately.
        IconButton(onClick = {
            val jusquA = System.currentTimeMillis() + JOUR_MS
            prefs.edit().putLong(CLE_MASQUE, jusquA).apply()
            masqueJusquA = jusquA
        }) {
            Icon(Icons.Default.Close, contentDescription = "Fermer", tint = Color.White.copy(alpha = 0.7f))
        }
    }
}
