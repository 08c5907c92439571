package fr.fendaro.togezer.ui.components

import fr.fendaro.togezer.R

/**
 * Le glossaire des fonctions.
 * Par entrée : un nom, la fonction en une phrase, et comment s'en servir.
 */
enum class FonctionAide(
    val nom: Int,
    val phrase: Int,
    /** Absent pour le macaron. */
    val commentFaire: Int?,
) {
    /**
     * Declaration order is the order of values(), so reordering entries may change how the
     * glossary lists them.
     */
    PULSE(R.string.glossaire_pulse_nom, R.string.glossaire_pulse_phrase, R.string.glossaire_pulse_comment),
    AURA(R.string.glossaire_aura_nom, R.string.glossaire_aura_phrase, R.string.glossaire_aura_comment),
    ADN_SOCIAL(R.string.glossaire_adn_nom, R.string.glossaire_adn_phrase, R.string.glossaire_adn_comment),
    COUP_DE_COEUR(R.string.glossaire_cdc_nom, R.string.glossaire_cdc_phrase, R.string.glossaire_cdc_comment),
    /**
     * commentFaire is null only for this entry; readers must handle its absence.
     */
    MACARON(R.string.glossaire_macaron_nom, R.string.glossaire_macaron_phrase, null),
}
