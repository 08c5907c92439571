/*
 * Fixed set of photo art styles, each pairing a display label with an emoji written as UTF-16
 * escapes.
 */
package fr.fendaro.togezer.features.ai

enum class PhotoArtStyle(val label: String, val emoji: String) {
    MANGA("Manga", "\uD83C\uDF8C"),
    POPART("Pop Art", "\uD83C\uDFA8"),
    WATERCOLOR("Aquarelle", "\uD83D\uDD8C\uFE0F"),
    PIXEL("Pixel Art", "\uD83D\uDC7E"),
}
