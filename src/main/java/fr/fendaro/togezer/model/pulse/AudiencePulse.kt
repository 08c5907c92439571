package fr.fendaro.togezer.model.pulse

/**
 * Audience choisie par l'émetteur pour un pulse.
 */
enum class AudiencePulse {
    /**
     * formePulse maps PUBLIC to visibility "everyone", yet its audienceUIDs holds only the author.
     */
    PUBLIC,
    PRIVE,
    CONTACTS,
    BANDE,
    SELECTION,
}
