/*
 * Enumerates the teams of several games, each carrying a fixed display label string.
 */
package fr.fendaro.togezer.features.games

enum class Team(val label: String) {
    VILLAGE("Village"), WOLVES("Loups"), SOLO("Solitaire"),
    CREW("Équipage"), IMPOSTORS("Imposteurs"),
    CIVILIANS("Civils"), SWAT("SWAT"), TERRORISTS("Terroristes"),
    BOTC_GOOD("Bons"), BOTC_EVIL("Mauvais"),
}
