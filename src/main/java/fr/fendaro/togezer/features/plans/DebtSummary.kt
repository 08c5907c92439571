package fr.fendaro.togezer.features.plans

/** Resume settlement transaction. */
data class DebtSummary(val from: String, val to: String, val cents: Int)
