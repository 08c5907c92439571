/*
 * Models a closed set of three audience choices (everyone, one group, or one contact), each giving
 * an emoji, label and subtitle for display.
 */
package fr.fendaro.togezer.features.pulse

sealed class Audience {
    object Public : Audience() {
        override val emoji = "🌍"; override val label = "Public"; override val subtitle = "Visible par tout Togezer"
    }
    data class Band(val groupId: String, val name: String) : Audience() {
        override val emoji = "👥"; override val label = name; override val subtitle = "Bande privee"
    }
    data class Contact(val uid: String, val name: String) : Audience() {
        override val emoji = "👤"; override val label = name; override val subtitle = "Contact individuel"
    }
    /**
     * Band and Contact take their label from the name they were built with, while Public uses a
     * fixed label.
     */
    abstract val emoji: String; abstract val label: String; abstract val subtitle: String
}
