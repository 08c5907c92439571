package fr.fendaro.togezer.features.detail

/**
 * Disponibilités des membres sur un jour donné.
 *  - [available] = ceux qui se sont déclarés disponibles
 *  - [busy]      = ceux qui se sont déclarés occupés
 */
data class DayAvailability(
    val dayKey: String,
    val label: String,
    val shortLabel: String,
    val available: List<String> = emptyList(),
    val busy: List<String> = emptyList(),
)
