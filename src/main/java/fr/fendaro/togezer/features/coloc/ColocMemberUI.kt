package fr.fendaro.togezer.features.coloc

// ── UI models ─────────────────────────────────────────────────────────────────

data class ColocMemberUI(
    val id: String = "",
    val name: String,
    val email: String = "",
    val balance: Double = 0.0
)
