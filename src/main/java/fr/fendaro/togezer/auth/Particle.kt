/*
 * Immutable value holding a point's position, radius, speed and alpha.
 */
package fr.fendaro.togezer.auth

internal data class Particle(
    val x: Float, val y: Float, val r: Float, val speed: Float, val alpha: Float
)
