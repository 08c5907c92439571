/*
 * Holds one squad member's last known position, travel mode and speed, and turns the mode string
 * into a display emoji and theme colour. The two distance functions build on each other: etaTo
 * takes the great-circle distance from distanceTo and divides it by the member's reported speed to
 * get a readable travel time.
 */
package fr.fendaro.togezer.features.guidance

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Membre "live" du squad tracking.
 */
data class LiveMember(
    val uid: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val mode: String,            // "walking" | "bicycling" | "scooter" | "driving" | "vtc" | "transit"
    val speed: Double,           // m/s
    val hasArrived: Boolean,
    val updatedAt: Long
) {
    /**
     * Matching is exact and case-sensitive, so any mode outside the six listed strings gets the
     * default symbol from the else branch.
     */
    val modeEmoji: String get() = when (mode) {
        "walking" -> "\uD83D\uDEB6"
        "bicycling" -> "\uD83D\uDEB2"
        "driving" -> "\uD83D\uDE97"
        "transit" -> "\uD83D\uDE83"
        "vtc" -> "\uD83D\uDE95"
        "scooter" -> "\uD83D\uDEF4"
        else -> "\uD83D\uDCCD"
    }

    /**
     * Walking and bicycling share the mint colour, and "vtc" has no branch here, so it gets gray
     * just like an unknown mode.
     */
    val modeColor: androidx.compose.ui.graphics.Color get() = when (mode) {
        "walking" -> fr.fendaro.togezer.ui.theme.TogezerMint
        "bicycling" -> fr.fendaro.togezer.ui.theme.TogezerMint
        "driving" -> fr.fendaro.togezer.ui.theme.TogezerCyan
        "transit" -> fr.fendaro.togezer.ui.theme.TogezerGold
        "scooter" -> fr.fendaro.togezer.ui.theme.TogezerPink
        else -> androidx.compose.ui.graphics.Color.Gray
    }

    /**
     * Distance grand-cercle en metres entre ce membre et un point destination.
     */
    fun distanceTo(destLat: Double, destLng: Double): Double {
        // The result scales linearly with this mean Earth radius in metres.
        val earthRadius = 6_371_000.0
        val dLat = Math.toRadians(destLat - latitude)
        val dLng = Math.toRadians(destLng - longitude)
        // This is the haversine term. Two identical points give dLat = dLng = 0, so a = 0 and the
        // distance is 0.
        val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(latitude)) * cos(Math.toRadians(destLat)) * sin(dLng / 2).pow(2)
        // The atan2 form turns a into the central angle. For example, points 1 degree of latitude
        // apart come out at about 111,195 m.
        return earthRadius * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /**
     * ETA string en minutes via fallback haversine.
     */
    fun etaTo(destLat: Double, destLng: Double): String {
        val meters = distanceTo(destLat, destLng)
        // A speed of zero, a negative speed or any speed under 1 m/s counts as 1 m/s, so there is
        // no division by zero. For example, 3,000 m at speed 0 gives 3,000 s, which is 50 min.
        val seconds = meters / max(speed, 1.0)
        // Truncates rather than rounds, so 119 s becomes 1 minute.
        val minutes = (seconds / 60.0).toInt()
        return when {
            minutes < 1 -> "< 1 min"
            // Exactly 60 minutes still falls to "60 min". For example, 125 minutes gives "2h05".
            minutes > 60 -> "${minutes / 60}h${String.format("%02d", minutes % 60)}"
            else -> "$minutes min"
        }
    }
}
