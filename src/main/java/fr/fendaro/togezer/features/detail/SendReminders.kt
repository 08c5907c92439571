/*
 * Sends one reminder through the backend for each pending participant who has an account, skipping
 * the caller, and returns a tally of reminders sent, guests without an account, and failed posts.
 */
package fr.fendaro.togezer.features.detail

import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

/**
 * Relance les invités qui n'ont pas encore répondu (rsvp "pending"), sauf soi-même : une relance
 * par invité ayant un compte, envoyée par le backend (notification et boîte de réception). Les
 * invités sans compte sont seulement comptés.
 */
internal suspend fun sendReminders(
    eventId: String,
    eventTitle: String,
    organizerName: String,
    myUid: String,
    participants: List<ParticipantUI>,
): BilanRelance {
    val enAttente = participants.filter { it.rsvp == "pending" && it.firebaseUID != myUid }
    // Null or blank UIDs are dropped and duplicates collapse, so a participant listed twice gets
    // only one reminder.
    val comptes = enAttente.mapNotNull { p -> p.firebaseUID?.takeIf { it.isNotBlank() } }.distinct()
    // Chaque relance est comptée selon sa propre réponse : un échec n'arrête pas les suivantes.
    val envoyees = comptes.count { uid ->
        val corps = JSONObject().put("recipientUID", uid).put("eventTitle", eventTitle).put("organizerName", organizerName)
        TogezerApi.post("/api/events/$eventId/remind", corps).isSuccess
    }
    // The third value is distinct accounts minus successful posts; for example, 4 accounts with 3
    // successful posts gives 1. Pending guests with no UID are counted separately and are never
    // posted to.
    return BilanRelance(envoyees, enAttente.count { it.firebaseUID.isNullOrBlank() }, comptes.size - envoyees)
}
