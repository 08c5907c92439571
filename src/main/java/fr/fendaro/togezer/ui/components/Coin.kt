package fr.fendaro.togezer.ui.components

/**
 * Un coin de l'écran où s'empilent des flottants.
 */
enum class Coin { HautDroite, HautGauche, BasCentre }
