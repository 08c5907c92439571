package fr.fendaro.togezer.data.events

/**
 * Où une commande se met dans une barre d'actions.
 */
enum class CoteBarre { GAUCHE, DROITE, HORS_BARRE }
