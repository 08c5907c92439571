/*
 * Holds one confetti particle's placement, millisecond timing, color index and rotation.
 */
package fr.fendaro.togezer.features.petals

internal data class ConfettiParticle(
    val leftPct: Float,
    val delayMs: Long,
    val durationMs: Long,
    val colorIdx: Int,
    val rotate: Float,
)
