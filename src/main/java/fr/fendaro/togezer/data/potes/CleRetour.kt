package fr.fendaro.togezer.data.potes

/** Clé de libellé, résolue côté appelant. */
enum class CleRetour {
    /**
     * Verb keys for each answer kind, plus a generic one for a response.
     */
    VERBE_ACCEPTE, VERBE_PEUT_ETRE, VERBE_REFUSE, VERBE_REPONDU,
    /**
     * Count-based variants so the caller can pick the wording by number.
     */
    REPONDANTS_DEUX, REPONDANTS_PLUS_UN, REPONDANTS_PLUSIEURS,
    REJOINT_UN, REJOINT_DEUX, REJOINT_PLUS_UN, REJOINT_PLUSIEURS,
}
