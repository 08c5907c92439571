/*
 * Immutable parsed-intent value; every text field defaults to empty, participants to zero.
 */
package fr.fendaro.togezer.features.social

data class ParsedIntent(
    val type: String = "",
    val title: String = "",
    val destination: String = "",
    val date: String = "",
    val duration: String = "",
    val participants: Int = 0,
    val budget: String = ""
)
