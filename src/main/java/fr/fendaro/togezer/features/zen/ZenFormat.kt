/*
 * Defines the three outing lengths, each with an emoji, a French label and a duration hint.
 */
package fr.fendaro.togezer.features.zen

enum class ZenFormat(val emoji: String, val labelFR: String, val desc: String) {
    DAY("⏰", "Demi-journée", "2-4h"),
    WEEKEND("🌙", "Week-end", "1-3 nuits"),
    WEEK("✈️", "Séjour long", "4-7 jours")
}
