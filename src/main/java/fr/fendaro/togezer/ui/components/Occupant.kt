package fr.fendaro.togezer.ui.components

/**
 * Occupant d'un [Coin], avec son rang et sa valeur de fin.
 */
data class Occupant(
    val coin: Coin,
    val rang: Int,
    val fin: Float,
)
