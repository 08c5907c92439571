/*
 * Serialized by constant name, so renaming a constant changes the stored value.
 */
package fr.fendaro.togezer.features.orchestrator

import kotlinx.serialization.Serializable

/**
 * Choix de l'utilisateur face à l'activation de l'Orchestrateur pour un événement,
 * conservé dans [UserOrchestratorState] (Pending tant qu'il n'a rien choisi).
 */
@Serializable
enum class ActivationChoice {
    Pending,
    Accepted,
    Declined,
}
