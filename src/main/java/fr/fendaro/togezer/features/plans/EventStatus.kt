/*
 * Pairs each lifecycle state with a French label and a theme colour. UPCOMING and CLOSED both use
 * TogezerCyan, so only the label tells those two apart.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.ui.graphics.Color
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink

/** Event lifecycle status (pure UI -- no data dependency). */
enum class EventStatus(val label: String, val color: Color) {
    UPCOMING("À venir", TogezerCyan),
    CONFIRMED("Confirmé", TogezerMint),
    IN_PROGRESS("En cours", TogezerPink),
    CLOSED("Clôturé", TogezerCyan)
}
