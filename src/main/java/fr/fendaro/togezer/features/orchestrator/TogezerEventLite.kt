package fr.fendaro.togezer.features.orchestrator

import java.util.Date

/**
 * Representation minimale d'un événement utilisée pour calculer
 * les fenêtres d'orchestration et vérifier si l'utilisateur est l'organisateur.
 */
data class TogezerEventLite(
    val id: String,
    val title: String,
    val date: Date,
    val createdAt: Date,
    val isCancelled: Boolean = false,
    val isOrchestrating: Boolean = false,
    val isConfirmed: Boolean = false,
    val organizerFirebaseUID: String = "", // UID Firebase de l'organisateur
    val resolvedOrchestratorStart: Date,
    val resolvedOrchestratorEnd: Date
)
