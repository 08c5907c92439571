package fr.fendaro.togezer.model

/**
 * Type d'événement, retrouvé par sa valeur brute [raw] ; une valeur inconnue
 * donne [AUTRE].
 */
enum class EventType(val raw: String) {
    /**
     * Each raw value is the stored string form; renaming one makes stored events with the old
     * value fall back to AUTRE.
     */
    SOIREE("soiree"),
    DINER("diner"),
    APERO("apero"),
    BRUNCH("brunch"),
    SORTIE("sortie"),
    ANNIVERSAIRE("anniversaire"),
    WEEKEND("weekend"),
    VOYAGE("voyage"),
    MARIAGE("mariage"),
    AUTRE("autre");

    companion object {
        /**
         * A null or unmatched raw value never fails; it maps to AUTRE.
         */
        fun fromRaw(raw: String?): EventType =
            values().firstOrNull { it.raw == raw } ?: AUTRE
    }
}
