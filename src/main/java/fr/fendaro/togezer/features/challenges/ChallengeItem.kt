/*
 * Holds one challenge's display fields and points; completion replaces the item via copy with
 * completed true.
 */
package fr.fendaro.togezer.features.challenges

data class ChallengeItem(val id: String, val title: String, val description: String, val emoji: String, val difficulty: String, val points: Int, val category: String, val hint: String, var completed: Boolean)
