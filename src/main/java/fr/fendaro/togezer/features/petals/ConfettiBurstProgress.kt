/*
 * Animates a produceState float from 0 to 1 across the particle's duration, starting only after
 * the particle's delay.
 */
package fr.fendaro.togezer.features.petals

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

internal suspend fun ProduceStateScope<Float>.confettiBurstProgress(particle: ConfettiParticle) {
    delay(particle.delayMs)
    val startTime = System.currentTimeMillis()
    while (true) {
        val elapsed = System.currentTimeMillis() - startTime
        // For example, 250 ms elapsed of a 1000 ms duration gives 0.25; clamping caps the value at
        // 1, which ends the loop.
        val progress = (elapsed.toFloat() / particle.durationMs).coerceIn(0f, 1f)
        value = progress
        if (progress >= 1f) break
        delay(16)
    }
}
