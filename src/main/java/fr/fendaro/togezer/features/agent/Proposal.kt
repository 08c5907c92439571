package fr.fendaro.togezer.features.agent

/**
 * A single proposal surfaced by the agent.
 */
data class Proposal(
    val id: String,
    val title: String,
    val description: String,
    val emoji: String,
    val deeplink: String,
)
