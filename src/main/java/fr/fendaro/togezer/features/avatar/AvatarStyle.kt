/*
 * Enumerates avatar styles, each pairing display text and an emoji with an apiStyle string.
 */
package fr.fendaro.togezer.features.avatar

enum class AvatarStyle(
    val label: String,
    val emoji: String,
    val description: String,
    val apiStyle: String,
) {
    CARTOON("Cartoon", "🎨", "Style dessin animé coloré", "cartoon"),
    ANIME("Anime", "⛩️", "Style manga japonais", "anime"),
    PIXEL("Pixel Art", "👾", "Style jeu vidéo rétro", "pixel"),
    /**
     * This entry's apiStyle is "realistic", not a lowercase form of its label like the others.
     */
    WATERCOLOR("Aquarelle", "🖌️", "Style peinture artistique", "realistic"),
}
