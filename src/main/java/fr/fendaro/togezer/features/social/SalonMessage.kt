/*
 * Holds one message's id, sender name, text and time, with the time kept as a string.
 */
package fr.fendaro.togezer.features.social

data class SalonMessage(
    val id: String,
    val name: String,
    val text: String,
    val time: String
)
