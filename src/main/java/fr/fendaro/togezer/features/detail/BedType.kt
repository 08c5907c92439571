/*
 * Lists bed kinds, each carrying a display label, an emoji and how many people it sleeps.
 */
package fr.fendaro.togezer.features.detail

enum class BedType(val label: String, val emoji: String, val capacity: Int) {
    DOUBLE("Lit double",       "🛏️", 2),
    SINGLE("Lit simple",       "🛌", 1),
    SOFA("Canapé-lit",         "🛋️", 2),
    AIR_MATTRESS("Matelas gonflable", "💨", 1),
    BUNK("Lit superposé",      "🪜", 2),
    DORM("Dortoir",            "🏠", 4),
}
