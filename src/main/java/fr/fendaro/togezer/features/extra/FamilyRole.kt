/*
 * Fixed set of family roles, each pairing a French display label that states an age range with an
 * emoji.
 */
package fr.fendaro.togezer.features.extra

enum class FamilyRole(val label: String, val emoji: String) {
    ADULT("Adulte",          "👤"),
    TEEN("Ado (13-17)",      "🧑"),
    CHILD("Enfant (3-12)",   "👶"),
    BABY("Bébé (0-2)",       "🍼"),
    SENIOR("Senior (65+)",   "👴")
}
