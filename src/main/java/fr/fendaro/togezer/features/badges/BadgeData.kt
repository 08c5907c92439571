/*
 * Holds one badge's display texts, unlock threshold, current progress, unlocked flag and progress
 * ratio.
 */
package fr.fendaro.togezer.features.badges

data class BadgeData(
    val id: String,
    val emoji: String,
    val name: String,
    val nameEN: String,
    val description: String,
    val threshold: Int,
    val progress: Int,
    val unlocked: Boolean,
    val progressRatio: Float
)
