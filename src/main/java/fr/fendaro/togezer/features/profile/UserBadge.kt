/*
 * Holds one unlocked badge, as parsed from the badges endpoint.
 */
package fr.fendaro.togezer.features.profile

data class UserBadge(
    val id: String,
    val name: String,
    val emoji: String,
    val awardedAt: Long,
    val inviteCount: Int
)
