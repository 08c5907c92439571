package fr.fendaro.togezer.features.plans

import androidx.compose.ui.graphics.Color
import fr.fendaro.togezer.ui.theme.togezerCyan
import fr.fendaro.togezer.ui.theme.togezerMint
import fr.fendaro.togezer.ui.theme.togezerPink

/** Event lifecycle status (pure UI -- no data dependency). */
enum class EventStatus(val label: String, val color: Color) {
    UPCOMING("À venir", togezerCyan),
    CONFIRMED("Confirmé", togezerMint),
    /**
     * Only IN_PROGRESS uses pink.
     */
    IN_PROGRESS("En cours", togezerPink),
    /**
     * CLOSED has the same colour as UPCOMING, so only the label tells them apart.
     */
    CLOSED("Clôturé", togezerCyan)
}
