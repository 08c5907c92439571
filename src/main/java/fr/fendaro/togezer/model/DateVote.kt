package fr.fendaro.togezer.model

/**
 * Vote pour une option de date.
 */
data class DateVote(
    val firebaseUID: String,
    val name: String,
    val choices: Map<String, String> = mapOf(),
)
