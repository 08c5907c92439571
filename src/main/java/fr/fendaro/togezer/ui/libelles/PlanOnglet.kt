/*
 * Pairs one tab's allotted width with the display chosen for it.
 */
package fr.fendaro.togezer.ui.libelles

data class PlanOnglet(val largeur: Float, val affichage: AffichageLibelle)
