package fr.fendaro.togezer.features.plans

import fr.fendaro.togezer.features.invite.Destinataire

/**
 * Sélection remontée en mode création : l'événement, les destinataires choisis et s'il faut
 * enregistrer ensuite.
 */
internal data class SelecteurCreation(
    val evenementId: String,
    val selection: List<Destinataire>,
    val puisEnregistrer: Boolean,
)
