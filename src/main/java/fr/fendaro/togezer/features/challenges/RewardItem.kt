/*
 * Holds one reward's display fields, points and availability flag.
 */
package fr.fendaro.togezer.features.challenges

data class RewardItem(val id: String, val name: String, val points: Int, val emoji: String, val partner: String, val available: Boolean)
