/*
 * Holds one guidance step and derives its display text: a metre or kilometre distance, and an icon
 * name chosen by French or English keywords in the instruction.
 */
package fr.fendaro.togezer.features.guidance

import java.util.UUID

data class RouteStep(
    val id: String = UUID.randomUUID().toString(),
    val index: Int,
    val instructions: String,
    val distance: Double,
    val notice: String? = null,  // Additional note
    val endLatitude: Double? = null,
    val endLongitude: Double? = null
) {
    /** Formats the distance (m or km) */
    val distanceText: String get() {
        // Under 1000 shows whole metres, else kilometres to one decimal, e.g. 2400 gives 2.4 km in
        // the default locale's number format.
        return if (distance < 1000)
            String.format("%.0f m", distance)
        else
            String.format("%.1f km", distance / 1000)
    }

    /** Returns the icon name matching the instruction */
    val stepIcon: String get() {
        val lower = instructions.lowercase()
        // Branches are tested top to bottom and the first match wins, so "Turn left at the
        // roundabout" yields TurnLeft rather than Autorenew.
        return when {
            lower.contains("arriv") || lower.contains("destination") || lower.contains("you have arrived") -> "Place"
            lower.contains("depart") || lower.contains("commenc") || lower.contains("head") -> "PlayArrow"
            lower.contains("gauche") || lower.contains("left") -> "TurnLeft"
            lower.contains("droite") || lower.contains("right") -> "TurnRight"
            lower.contains("demi-tour") || lower.contains("u-turn") -> "UTurnLeft"
            lower.contains("rond-point") || lower.contains("roundabout") -> "Autorenew"
            lower.contains("continue") || lower.contains("tout droit") || lower.contains("straight") -> "Straight"
            lower.contains("sortie") || lower.contains("exit") -> "ExitToApp"
            else -> "Navigation"
        }
    }
}
