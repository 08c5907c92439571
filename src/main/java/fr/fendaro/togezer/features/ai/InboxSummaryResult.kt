/*
 * Holds a summary text, a count of urgent items and needed actions.
 */
package fr.fendaro.togezer.features.ai

data class InboxSummaryResult(
    val summary: String,
    val urgentCount: Int,
    val actionNeeded: List<String>
)
