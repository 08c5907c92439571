package fr.fendaro.togezer.features.status

/**
 * Catalogue des 11 ambiances ("mood") disponibles, FR/EN.
 *
 * L'index [restingIndex] repère l'état de repos ("Cool").
 *
 * Logique pure Kotlin — aucune dépendance Compose ni Android.
 */
object MoodCatalog {
    /**
     * Order matters: restingIndex points at position 5, which is "cool". Inserting or removing an
     * entry before it shifts the resting mood.
     */
    val all: List<Mood> = listOf(
        Mood("afond", "🔥", "À fond", "Fired up"),
        Mood("festif", "🎉", "Festif", "Party mood"),
        Mood("enforme", "😄", "En forme", "Great"),
        Mood("motive", "💪", "Motivé", "Motivated"),
        Mood("nepasderanger", "🔕", "Ne pas déranger", "Do not disturb"),
        Mood("cool", "😎", "Cool", "Cool"),
        Mood("tranquille", "😌", "Tranquille", "Chill"),
        Mood("bof", "😕", "Bof", "Meh"),
        Mood("deborde", "🤯", "Débordé", "Swamped"),
        Mood("fatigue", "😴", "Fatigué", "Tired"),
        Mood("malade", "🤒", "Malade", "Sick"),
    )

    /** Index of the "Cool" resting mood. */
    const val restingIndex = 5

    /** Retrouve un mood par son id, ou null s'il est inconnu. */
    fun byId(id: String?): Mood? = all.firstOrNull { it.id == id }
}
