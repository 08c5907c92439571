/*
 * Edit screen tabs, each with a French label and emoji.
 */
package fr.fendaro.togezer.features.extra

enum class NTEditTab(val label: String, val emoji: String) {
    INFOS ("Infos",  "ℹ️"),
    LIEUX ("Lieux",  "📍"),
    INVITES("Invités","👥"),
    THEME ("Thème",  "🎨")
}
