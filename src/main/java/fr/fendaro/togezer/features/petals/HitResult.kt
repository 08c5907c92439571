/*
 * Both fields default to null, so HitResult() carries neither an option nor an arrow.
 */
package fr.fendaro.togezer.features.petals

internal data class HitResult(
    val option: PetalOption? = null,
    val arrow: ArrowDir? = null,
)
