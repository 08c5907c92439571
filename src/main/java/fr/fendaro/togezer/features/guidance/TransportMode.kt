/*
 * Enumerates the six travel modes with their display data: an icon name, French and English
 * labels, a Compose color and an emoji; label picks one of the two labels from a boolean language
 * flag.
 */
package fr.fendaro.togezer.features.guidance

import androidx.compose.ui.graphics.Color
import fr.fendaro.togezer.ui.theme.TogezerPink

enum class TransportMode(
    val icon: String,
    val labelFR: String,
    val labelEN: String,
    val color: Color,
    val emoji: String
) {
    /**
     * Colors are 32-bit ARGB literals with full alpha, given by the 0xFF prefix.
     */
    Automobile(
        icon = "DirectionsCar",
        labelFR = "Voiture",
        labelEN = "Car",
        color = Color(0xFF448AFF),
        emoji = "🚗"
    ),
    Walking(
        icon = "DirectionsWalk",
        labelFR = "À pied",
        labelEN = "Walking",
        color = Color(0xFF4CAF50),
        emoji = "🚶"
    ),
    Cycling(
        icon = "DirectionsBike",
        labelFR = "Vélo",
        labelEN = "Bike",
        color = Color(0xFFFF9800),
        emoji = "🚴"
    ),
    Scooter(
        icon = "TwoWheeler",
        labelFR = "Trottinette",
        labelEN = "Scooter",
        color = Color(0xFF9C27B0),
        emoji = "🛴"
    ),
    Transit(
        icon = "DirectionsTransit",
        labelFR = "Transports",
        labelEN = "Transit",
        color = Color(0xFF00BCD4),
        emoji = "🚆"
    ),
    /**
     * Unlike the other modes, which use literal ARGB colors, the rideshare mode takes its color
     * from the app theme's TogezerPink.
     */
    Vtc(
        icon = "LocalTaxi",
        labelFR = "VTC",
        labelEN = "Rideshare",
        color = TogezerPink,
        emoji = "🚕"
    );

    /** Returns the label in the current language (true = English) */
    fun label(isEN: Boolean): String = if (isEN) labelEN else labelFR
}
