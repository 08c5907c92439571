/*
 * Holds the data for one organised group event, with a default for every field so an instance can
 * be built without arguments. Three computed properties derive its state from the status string,
 * the capacity and the RSVP counts.
 */
package fr.fendaro.togezer.features.happening

import java.util.Date

/**
 * Happening — organised group event.
 */
data class Happening(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val category: HappeningCategory = HappeningCategory.FUN,
    val organizerUID: String = "",
    val organizerName: String = "",
    val organizerAnonymous: Boolean = false,
    // Localisation
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val placeName: String = "",
    val date: Date = Date(),
    // Statut
    val status: String = "open",
    // RSVP
    val rsvpYes: Int = 0,
    val rsvpMaybe: Int = 0,
    val rsvpNo: Int = 0,
    // Chat
    val chatEnabled: Boolean = true,
    val chatAnonymousAllowed: Boolean = true,
    val moderatedChat: Boolean = false,
    // Options
    val radiusKm: Double = 10.0,
    val capacity: Int? = null,
    val tags: List<String> = emptyList(),
    val difficulty: String? = null,
    val equipment: String? = null,
    val durationMinutes: Int? = null,
    val price: Double? = null,
    val isAccessible: Boolean = false,
    val viewCount: Int = 0,
) {
    /**
     * Only "open" and "inProgress" count as active, so any other status string is inactive.
     */
    val isActive: Boolean
        get() = status == "open" || status == "inProgress"

    /**
     * With no capacity the event is never full. With capacity 20 it becomes full at 20 yes
     * answers, and maybe or no answers do not count.
     */
    val isFull: Boolean
        get() = capacity?.let { rsvpYes >= it } ?: false

    /**
     * A missing price and exactly 0.0 both count as free.
     */
    val isFree: Boolean
        get() = price == null || price == 0.0
}
