/*
 * Two vertical directions, used as the optional arrow field of HitResult.
 */
package fr.fendaro.togezer.features.petals

internal enum class ArrowDir { UP, DOWN }
