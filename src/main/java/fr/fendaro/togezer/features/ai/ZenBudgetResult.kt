package fr.fendaro.togezer.features.ai

/** Résultat structuré d'une estimation de budget, détaillé par poste. */
data class ZenBudgetResult(
    val totalEstimate: Int,
    val transport: Int,
    val accommodation: Int,
    val activities: Int,
    val meals: Int,
    val explanation: String,
)
