/*
 * Groups an emoji, label and description with two counts, streak and bestStreak.
 */
package fr.fendaro.togezer.features.extra

data class BandWeatherData(
    val emoji: String,
    val label: String,
    val description: String,
    val streak: Int,
    val bestStreak: Int,
)
