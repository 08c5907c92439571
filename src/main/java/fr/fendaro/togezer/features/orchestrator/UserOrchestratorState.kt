/*
 * Serializable state keyed by eventId that holds an activation choice and a last mode, defaulting
 * to Pending and Planificateur.
 */
package fr.fendaro.togezer.features.orchestrator

import kotlinx.serialization.Serializable

@Serializable
data class UserOrchestratorState(
    val eventId: String,
    val activationChoice: ActivationChoice = ActivationChoice.Pending,

    /**
     * Dernier mode utilisé (optionnel).
     */
    val lastMode: TogezerMode = TogezerMode.Planificateur,
)
