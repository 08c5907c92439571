/*
 * Lists the poster styles, each pairing a display label with an emoji.
 */
package fr.fendaro.togezer.features.ai

enum class PosterStyle(val label: String, val emoji: String) {
    NEON("Néon", "\uD83D\uDC9C"),
    VINTAGE("Vintage", "\uD83D\uDCDC"),
    MINIMAL("Minimal", "⬜"),
    GRAFFITI("Graffiti", "\uD83C\uDFA8"),
}
