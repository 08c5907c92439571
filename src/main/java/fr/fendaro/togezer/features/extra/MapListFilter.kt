/*
 * Filter choices for the map and list views, each pairing a displayed French label with an emoji.
 */
package fr.fendaro.togezer.features.extra

// ── FILTRES PINTEREST — Carte + liste ──────────────────────────────────────

enum class MapListFilter(val label: String, val emoji: String) {
    ALL("Tous",                   "🗺️"),
    CDC("Coups de cœur",         "❤️"),
    PULSES("Pulses",               "📡"),
    POI("Points d'intérêt",       "📍")
}
