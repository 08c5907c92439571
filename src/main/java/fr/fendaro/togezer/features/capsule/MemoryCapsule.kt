/*
 * Holds one event's recap data: title, date, place, activity counts, a fun fact and a read flag.
 */
package fr.fendaro.togezer.features.capsule

import java.util.Date

data class MemoryCapsule(
    val eventId: String,
    val uid: String,
    val eventTitle: String,
    val eventDate: Date,
    val placeName: String,
    val recap: String,
    val participantsCount: Int,
    val messagesCount: Int,
    val photosCount: Int,
    val funFact: String,
    val read: Boolean
)
