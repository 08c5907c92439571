package fr.fendaro.togezer.model

/**
 * Durée d'un moment, "Et ça dure combien de temps ?". Gouverne quels blocs apparaissent ensuite.
 */
enum class PlanDurationStep(val order: Int, val emoji: String) {
    /**
     * order follows the declaration order, starting at 0. Code that compares durations relies on
     * it rising with length.
     */
    FEW_HOURS(0, "⏱"),
    HALF_DAY(1, "🕓"),
    FULL_DAY(2, "🌞"),
    WEEKEND(3, "🌅"),
    MULTI_DAY(4, "✈️");

    fun label(isEN: Boolean): String = when (this) {
        FEW_HOURS -> if (isEN) "Few hours" else "Quelques heures"
        HALF_DAY -> if (isEN) "Half day" else "Demi-journée"
        FULL_DAY -> if (isEN) "Full day" else "Journée"
        WEEKEND -> if (isEN) "Weekend" else "Week-end"
        MULTI_DAY -> if (isEN) "Multi-day" else "Plusieurs jours"
    }

    /** Weekend/plusieurs jours = séjour. */
    val isTripLike: Boolean get() = this == WEEKEND || this == MULTI_DAY
}
