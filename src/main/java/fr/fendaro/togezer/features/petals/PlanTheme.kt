package fr.fendaro.togezer.features.petals

/**
 * Les 6 thèmes de plan : `id` (slug stable), emoji et libellé affiché.
 */
enum class PlanTheme(val id: String, val emoji: String, val label: String) {
    /**
     * The id is the stored slug; changing it breaks data already saved, while emoji and label can
     * change freely.
     */
    DEHORS("dehors", "🌳", "Moment dehors"),
    MOMENT_POTES("moment-potes", "🏠", "Chez un pote"),
    ZEN("zen", "🧘", "Moment zen"),
    JEU("jeu", "🎮", "Jeu entre potes"),
    VIREE("viree", "🚗", "Virée"),
    INEDIT("inedit", "✨", "Expérience inédite");
}
