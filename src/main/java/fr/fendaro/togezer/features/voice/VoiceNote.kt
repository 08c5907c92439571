/*
 * Holds one voice note's metadata, with a generated id and creation time, and shows duration
 * seconds as m:ss (75 → 1:15).
 */
package fr.fendaro.togezer.features.voice

import java.util.UUID

data class VoiceNote(
    val id: String = UUID.randomUUID().toString(),
    val filename: String,
    val duration: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val downloadURL: String? = null
) {
    val formattedDuration: String
        get() = "${duration / 60}:${(duration % 60).toString().padStart(2, '0')}"
}
