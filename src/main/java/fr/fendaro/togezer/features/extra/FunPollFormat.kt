/*
 * Poll formats, each with an emoji, a short label and a one-line description.
 */
package fr.fendaro.togezer.features.extra

/**
 * Emoji comes before label here, the reverse of the FamilyRole constructor.
 */
enum class FunPollFormat(val emoji: String, val label: String, val description: String) {
    WHO_IS("🏆", "Qui est le plus…", "Vote pour un membre de la bande"),
    THIS_OR_THAT("⚡", "Ça ou ça", "Choix binaire fun avec emojis"),
    TOP3("🥇", "Top 3 du moment", "Classement libre")
}
