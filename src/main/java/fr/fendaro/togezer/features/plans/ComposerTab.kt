/*
 * Lists the four composer tabs in display order. Each tab has an emoji and French and English
 * labels, and groups the block identifiers shown under it.
 */
package fr.fendaro.togezer.features.plans

enum class ComposerTab(val emoji: String, val labelFR: String, val labelEN: String) {
    WHO_AND_WHEN("👥", "Qui & Quand", "Who & When"),
    WHAT("🎯", "Quoi", "What"),
    WHERE("📍", "Où", "Where"),
    HOW("🚗", "Comment", "How");

    /**
     * Any false value returns the French label, so French is the default.
     */
    fun label(isEN: Boolean) = if (isEN) labelEN else labelFR

    /**
     * This value is built again on each access. The when is exhaustive, so a new tab will not
     * compile until it has its own ID list.
     */
    val blocIDs: List<String> get() = when (this) {
        WHO_AND_WHEN -> listOf("when", "guests", "poll", "proposals", "contributions")
        WHAT -> listOf("music", "photos", "dresscode", "agenda", "dining")
        WHERE -> listOf("location", "weather", "parking", "mobility")
        HOW -> listOf("destination", "transport", "accommodation", "activities",
            "meals", "reservation", "sleeping", "gift", "cagnotte", "ticket", "delivery", "budget",
            "equipment", "sharedList", "concierge", "budgetWhisperer", "arbitre")
    }
}
