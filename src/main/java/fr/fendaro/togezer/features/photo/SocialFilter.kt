/*
 * Maps each filter preset to an Android ColorMatrix, and toColorMatrix builds a new one on every
 * call. Each row gives output R, G, B or A as a weighted sum of the input channels plus an offset
 * on the 0–255 scale. Several presets first set saturation and then postConcat a scale-and-offset
 * matrix, so the scaling runs on the already saturated colour.
 */
package fr.fendaro.togezer.features.photo

import android.graphics.ColorMatrix

/**
 * 10 presets de filtre, chacun avec un label et un emoji.
 */
enum class SocialFilter(val label: String, val emoji: String) {
    None("Original", "○"),
    Vivid("Vivid", "🌈"),
    Muted("Doux", "🌫"),
    Dramatic("Dramatique", "⚡"),
    Warm("Chaud", "🔥"),
    Cool("Froid", "❄️"),
    Noir("Noir & Blanc", "◑"),
    Vintage("Vintage", "📷"),
    Fade("Fade", "🌅"),
    Chrome("Chrome", "✨");

    /**
     * Matrice ColorFilter du preset. Le filtre `None` = matrice identité → rendu neutre.
     */
    fun toColorMatrix(): ColorMatrix = when (this) {
        None -> ColorMatrix()                       // identité
        // postConcat applies the second matrix after saturation, so a channel at 100 becomes 1.1 ×
        // 100 + 12 = 122.
        Vivid -> ColorMatrix().apply {
            setSaturation(1.6f)
            postConcat(ColorMatrix(floatArrayOf(
                1.1f, 0f, 0f, 0f, 12f,
                0f, 1.1f, 0f, 0f, 12f,
                0f, 0f, 1.1f, 0f, 12f,
                0f, 0f, 0f, 1f, 0f,
            )))
        }
        Muted -> ColorMatrix().apply {
            setSaturation(0.5f)
            postConcat(ColorMatrix(floatArrayOf(
                0.9f, 0f, 0f, 0f, 0f,
                0f, 0.9f, 0f, 0f, 0f,
                0f, 0f, 0.9f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            )))                                     // désaturation douce
        }
        // A gain of 1.4 with an offset of -12 stretches contrast: 100 becomes 128, and 200 gives
        // 268, which is clamped to 255 when drawn.
        Dramatic -> ColorMatrix().apply {
            setSaturation(1.2f)
            postConcat(ColorMatrix(floatArrayOf(
                1.4f, 0f, 0f, 0f, -12f,
                0f, 1.4f, 0f, 0f, -12f,
                0f, 0f, 1.4f, 0f, -12f,
                0f, 0f, 0f, 1f, 0f,
            )))
        }
        Warm -> ColorMatrix(floatArrayOf(
            1.15f, 0f, 0f, 0f, 10f,
            0f, 1.00f, 0f, 0f, 0f,
            0f, 0f, 0.85f, 0f, -10f,
            0f, 0f, 0f, 1f, 0f,
        ))
        Cool -> ColorMatrix(floatArrayOf(
            0.85f, 0f, 0f, 0f, -10f,
            0f, 1.00f, 0f, 0f, 0f,
            0f, 0f, 1.15f, 0f, 10f,
            0f, 0f, 0f, 1f, 0f,
        ))
        // Zero saturation turns every pixel into a grey weighted by luminance.
        Noir -> ColorMatrix().apply { setSaturation(0f) }
        // The rows mix channels: the red row sums to 1.5, so red goes past the input on bright
        // pixels and clips.
        Vintage -> ColorMatrix(floatArrayOf(
            0.9f, 0.5f, 0.1f, 0f, 0f,
            0.3f, 0.8f, 0.1f, 0f, 0f,
            0.2f, 0.3f, 0.5f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ))
        // The alpha row scales by 0.95, so a fully opaque pixel at 255 comes out near 242.
        Fade -> ColorMatrix(floatArrayOf(
            0.9f, 0f, 0f, 0f, 20f,
            0f, 0.9f, 0f, 0f, 20f,
            0f, 0f, 0.9f, 0f, 20f,
            0f, 0f, 0f, 0.95f, 0f,
        ))
        Chrome -> ColorMatrix().apply {
            setSaturation(1.3f)
            postConcat(ColorMatrix(floatArrayOf(
                1.2f, 0f, 0f, 0f, 5f,
                0f, 1.2f, 0f, 0f, 5f,
                0f, 0f, 1.2f, 0f, 5f,
                0f, 0f, 0f, 1f, 0f,
            )))
        }
    }
}
