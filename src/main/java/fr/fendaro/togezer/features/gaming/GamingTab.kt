/*
 * Tabs in declaration order, each pairing an emoji with a French label.
 */
package fr.fendaro.togezer.features.gaming

enum class GamingTab(val emoji: String, val label: String) {
    LEADERBOARD("🏆", "Classement"),
    BRACKET("📊", "Tournoi"),
    RECAP("📝", "Recap"),
}
