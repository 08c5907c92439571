/*
 * Immutable value for one user's current streak and total days, with a badge that may be null.
 */
package fr.fendaro.togezer.features.social

data class DNAStreak(
    val uid: String,
    val name: String,
    val streak: Int,
    val totalDays: Int,
    val badge: String?,
)
