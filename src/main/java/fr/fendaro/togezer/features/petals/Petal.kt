/*
 * Lists four petal kinds, each with an emoji and French and English labels.
 */
package fr.fendaro.togezer.features.petals

enum class Petal(val emoji: String, val label: String, val labelEN: String) {
    WHO ("👥", "Qui",   "Who"),
    WHAT("🎯", "Quoi",  "What"),
    WHEN("📅", "Quand", "When"),
    WHERE("📍", "Où",   "Where");

    /**
     * Returns labelEN when isEN is true, else the French label; WHERE.label(true) gives "Where".
     */
    fun label(isEN: Boolean) = if (isEN) labelEN else label
}
