package fr.fendaro.togezer.ui.tooltip

/** Rectangle d'un élément mis en valeur par la visite, en pixels, relatif à la racine. */
data class AnchorRect(val x: Float, val y: Float, val width: Int, val height: Int)
