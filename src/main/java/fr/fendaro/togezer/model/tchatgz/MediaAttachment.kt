/*
 * Models the kinds of chat message attachment and converts each to and from a flat string-keyed
 * map. toMap writes a "type" tag plus the variant's fields, and fromMap reads that tag back to
 * choose the variant, so both must use the same tag strings and keys.
 */
package fr.fendaro.togezer.model.tchatgz

/**
 * Pièce jointe d'un message du TchatGZ.
 */
sealed class MediaAttachment {
    data class Photo(
        val url: String,
        val width: Int,
        val height: Int
    ) : MediaAttachment()

    data class Video(
        val url: String,
        val thumbnailURL: String,
        val duration: Double
    ) : MediaAttachment()

    /**
     * fromMap accepts waveform entries of any Number type and converts each with toFloat, so a
     * stored Double 0.5 comes back as 0.5f.
     */
    data class Voice(
        val url: String,
        val duration: Double,
        val waveform: List<Float>
    ) : MediaAttachment()

    fun toMap(): Map<String, Any> = when (this) {
        is Photo -> mapOf(
            "type" to "photo",
            "url" to url,
            "width" to width,
            "height" to height
        )
        is Video -> mapOf(
            "type" to "video",
            "url" to url,
            "thumbnailURL" to thumbnailURL,
            "duration" to duration
        )
        is Voice -> mapOf(
            "type" to "voice",
            "url" to url,
            "duration" to duration,
            "waveform" to waveform
        )
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromMap(m: Map<String, Any?>?): MediaAttachment? {
            if (m == null) return null
            // An unknown or missing type, or a missing url, yields null; missing numbers default
            // to zero, thumbnailURL to an empty string, waveform to an empty list, and non-numeric
            // waveform entries are dropped.
            return when (m["type"] as? String) {
                "photo" -> Photo(
                    url = m["url"] as? String ?: return null,
                    width = (m["width"] as? Number)?.toInt() ?: 0,
                    height = (m["height"] as? Number)?.toInt() ?: 0
                )
                "video" -> Video(
                    url = m["url"] as? String ?: return null,
                    thumbnailURL = m["thumbnailURL"] as? String ?: "",
                    duration = (m["duration"] as? Number)?.toDouble() ?: 0.0
                )
                "voice" -> Voice(
                    url = m["url"] as? String ?: return null,
                    duration = (m["duration"] as? Number)?.toDouble() ?: 0.0,
                    waveform = (m["waveform"] as? List<*>)?.mapNotNull {
                        (it as? Number)?.toFloat()
                    } ?: emptyList()
                )
                else -> null
            }
        }
    }
}
