/*
 * Groups plan bloc type IDs into nine families, each with an emoji, a bilingual label and a fixed
 * list of type IDs, and picks which families to offer for a moment. relevant decides the choice:
 * recurring moments get a fixed seven-family list, and otherwise the PlanDurationStep decides,
 * growing from five families for short moments to all nine for weekends and multi-day trips.
 */
package fr.fendaro.togezer.model

/**
 * 9 familles de blocs regroupant les types de bloc d'un plan, chacune avec un emoji et un
 * libellé FR/EN.
 */
enum class PlanBlocFamily(val emoji: String) {
    LOGISTIQUE("🚗"),
    GUESTS("👥"),
    COORDINATION("🗳️"),
    ONSITE("🏠"),
    DELIVERY("🍕"),
    CONTEXTINFO("ℹ️"),
    AMBIANCE("🎵"),
    VIP("👑"),
    TGZ_PRIVATE("🔮");

    /**
     * COORDINATION, VIP and TGZ_PRIVATE return the same text in both languages.
     */
    fun label(isEN: Boolean): String = when (this) {
        LOGISTIQUE -> if (isEN) "Logistics" else "Logistique"
        GUESTS -> if (isEN) "Guests" else "Invités"
        COORDINATION -> "Coordination"
        ONSITE -> if (isEN) "On site" else "Sur place"
        DELIVERY -> if (isEN) "Supplies" else "Livraison & courses"
        CONTEXTINFO -> if (isEN) "Venue info" else "Infos du lieu"
        AMBIANCE -> if (isEN) "Vibe" else "Ambiance"
        VIP -> "VIP"
        TGZ_PRIVATE -> "TGZ Private"
    }

    /** IDs des types de bloc de cette famille. */
    val blocIDs: List<String>
        get() = when (this) {
            // The getter builds a new list on each access, so callers cannot change a family's
            // stored IDs.
            LOGISTIQUE -> listOf("destination", "transport", "accommodation")
            GUESTS -> listOf("when", "guests", "proposals", "contributions")
            COORDINATION -> listOf("poll", "gift", "cagnotte", "ticket")
            ONSITE -> listOf("activities", "meals", "reservation", "sleeping")
            DELIVERY -> listOf("delivery", "budget", "equipment", "sharedList")
            CONTEXTINFO -> listOf("location", "weather", "parking", "mobility")
            AMBIANCE -> listOf("music", "photos", "dresscode", "agenda")
            VIP -> listOf("dining", "concierge")
            TGZ_PRIVATE -> listOf("budgetWhisperer", "arbitre")
        }

    companion object {
        /**
         * Familles pertinentes selon la durée et le caractère récurrent du moment. Les moments
         * récurrents ignorent la durée.
         */
        fun relevant(duration: PlanDurationStep, isRecurring: Boolean): List<PlanBlocFamily> {
            if (isRecurring) {
                // Recurring moments leave out LOGISTIQUE and VIP, and list AMBIANCE before
                // DELIVERY rather than in declaration order.
                return listOf(GUESTS, COORDINATION, ONSITE, AMBIANCE, DELIVERY, CONTEXTINFO, TGZ_PRIVATE)
            }
            // The when has to cover every PlanDurationStep, so adding a step will not compile
            // until it is mapped here.
            return when (duration) {
                PlanDurationStep.FEW_HOURS, PlanDurationStep.HALF_DAY -> listOf(
                    GUESTS, COORDINATION, ONSITE, AMBIANCE, TGZ_PRIVATE
                )
                PlanDurationStep.FULL_DAY -> listOf(
                    LOGISTIQUE, GUESTS, COORDINATION, ONSITE, AMBIANCE, DELIVERY, CONTEXTINFO, TGZ_PRIVATE
                )
                // values() returns all nine families in declaration order.
                PlanDurationStep.WEEKEND, PlanDurationStep.MULTI_DAY -> values().toList()
            }
        }
    }
}
