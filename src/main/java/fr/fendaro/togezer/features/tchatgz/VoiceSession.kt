/*
 * A recorded voice clip with its duration and waveform samples.
 */
package fr.fendaro.togezer.features.tchatgz

import java.io.File

data class VoiceSession(
    val file: File,
    val duration: Double,
    val waveform: List<Float>
)
