/*
 * Per-event display mode, serializable so the state map can be saved as JSON.
 */
package fr.fendaro.togezer.features.orchestrator

import kotlinx.serialization.Serializable

@Serializable
enum class TogezerMode {
    Planificateur, // Mode par défaut
    Orchestrateur
}
