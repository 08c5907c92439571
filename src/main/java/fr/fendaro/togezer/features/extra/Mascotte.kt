package fr.fendaro.togezer.features.extra

// ── MASCOTTES — 1 à 4 ─────────────────────────────────────────────────────

data class Mascotte(
    val id: String,
    val name: String,
    val emoji: String
)
