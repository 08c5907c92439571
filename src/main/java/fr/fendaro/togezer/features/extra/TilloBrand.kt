package fr.fendaro.togezer.features.extra

// ── Data classes ──────────────────────────────────────────────────────────────

data class TilloBrand(
    val slug:     String,
    val name:     String,
    val logoUrl:  String?,
    val minValue: Double,
    val maxValue: Double,
    val currency: String,
)

/** Le code d'une carte cadeau émise. */
typealias CodeTillo = String
