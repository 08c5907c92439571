package fr.fendaro.togezer.data.bandes

/**
 * L'issue d'une demande de dissolution.
 *
 * - [PERIODE] la demande est acceptée, la bande n'est pas encore dissoute.
 * - [DISSOUTE] la bande est dissoute.
 * - [ECHEC] la demande a échoué.
 */
enum class IssueDissolution { PERIODE, DISSOUTE, ECHEC }
