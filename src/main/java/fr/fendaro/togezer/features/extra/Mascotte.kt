package fr.fendaro.togezer.features.extra

// ── 4. MASCOTTES — 1 à 4 ──────────────────────────────────────────────────

data class Mascotte(
    val id: String,
    val name: String,
    val emoji: String
)
