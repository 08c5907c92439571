/*
 * Ordered user tiers whose ids match the stored userTier field.
 */
package fr.fendaro.togezer.features.tier

enum class UserTier(val id: String, val order: Int, val labelFR: String) {
    Guest("guest", 0, "Invité"),
    Standard("standard", 1, "Standard"),
    Premium("premium", 2, "Premium"),
    Platinum("platinum", 3, "Platinum");

    companion object {
        fun fromId(id: String?): UserTier {
            // Null, blank or unknown ids fall back to Standard. Input is lowercased, so "Platinum"
            // maps to Platinum.
            if (id.isNullOrBlank()) return Standard
            return values().firstOrNull { it.id == id.lowercase() } ?: Standard
        }
    }
}
