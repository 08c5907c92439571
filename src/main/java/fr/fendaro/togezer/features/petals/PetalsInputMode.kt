package fr.fendaro.togezer.features.petals

/**
 * Active mode of the Pétales interaction.
 */
enum class PetalsInputMode(val id: String) {
    /** Default mode — arabesque gesture. */
    ARABESQUE("arabesque"),

    /** Tap-to-select mode. */
    TAP("tap");

    companion object {
        /**
         * Unknown ids and null fall back to ARABESQUE, so stored values from any source always
         * resolve to a mode.
         */
        fun fromId(id: String?): PetalsInputMode = when (id) {
            "tap" -> TAP
            "arabesque", null -> ARABESQUE
            else -> ARABESQUE
        }
    }
}
