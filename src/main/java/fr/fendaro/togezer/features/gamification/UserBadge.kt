/*
 * Immutable badge record with its award time; inviteCount defaults to zero.
 */
package fr.fendaro.togezer.features.gamification

import java.util.Date

data class UserBadge(
    val id: String,
    val name: String,
    val emoji: String,
    val awardedAt: Date,
    val inviteCount: Int = 0,
)
