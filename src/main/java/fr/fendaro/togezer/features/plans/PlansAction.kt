/*
 * Lists the actions offered on the plans screen, each pairing a display label with a Material icon
 * and a theme color.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CalendarViewMonth
import androidx.compose.material.icons.filled.EuroSymbol
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import fr.fendaro.togezer.ui.theme.Mint700
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerPink

enum class PlansAction(
    val label: String,
    val icon: ImageVector,
    val color: Color
) {
    /**
     * AGENDA and RAPPEL share TogezerPink, so color alone does not tell entries apart; labels are
     * fixed strings, not chosen per language.
     */
    AGENDA(label = "Agenda", icon = Icons.Default.CalendarMonth, color = TogezerPink),
    NOUVEAU(label = "Nouveau", icon = Icons.Default.CalendarViewMonth, color = TogezerGold),
    POT_COMMUN(label = "Pot commun", icon = Icons.Default.EuroSymbol, color = Mint700),
    RAPPEL(label = "Rappel", icon = Icons.Default.NotificationsActive, color = TogezerPink),
}
