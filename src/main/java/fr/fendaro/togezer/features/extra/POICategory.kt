/*
 * Point-of-interest categories, each with a French label, an emoji and a color value.
 * POIManagerAndroid stores and reads them by constant name, so renaming a constant makes stored
 * entries load as OTHER.
 */
package fr.fendaro.togezer.features.extra

// ── POINTS D'INTÉRÊT ───────────────────────────────────────────────────────

enum class POICategory(val label: String, val emoji: String, val color: Long) {
    /**
     * These color literals exceed the Int range, which is why the color property is typed Long.
     */
    RESTAURANT("Restaurant",          "🍽️", 0xFFE74C3C),
    BAR        ("Bar",                "🍹", 0xFFE67E22),
    CAFE       ("Café",               "☕", 0xFF8E44AD),
    CULTURE    ("Culture",            "🎭", 0xFF3498DB),
    NATURE     ("Nature",             "🌿", 0xFF27AE60),
    SPORT      ("Sport",              "⚽", 0xFF2ECC71),
    SHOPPING   ("Shopping",           "🛍️", 0xFFF39C12),
    NIGHTLIFE  ("Vie nocturne",       "🌙", 0xFF9B59B6),
    OTHER      ("Autre",              "📍", 0xFF95A5A6)
}
