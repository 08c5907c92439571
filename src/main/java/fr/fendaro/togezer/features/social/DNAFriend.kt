/*
 * Immutable value pairing a friend's uid and name with integer global, event, message and pulse
 * scores plus per-type scores keyed by string.
 */
package fr.fendaro.togezer.features.social

data class DNAFriend(
    val uid: String,
    val name: String,
    val global: Int,
    val events: Int,
    val messages: Int,
    val pulses: Int,
    val typeScores: Map<String, Int>,
)
