package fr.fendaro.togezer.ui.components

/**
 * Un élément de la barre.
 */
enum class ElementBarre { BOUTIQUE, AIDE, POINTS, LANGUE }
