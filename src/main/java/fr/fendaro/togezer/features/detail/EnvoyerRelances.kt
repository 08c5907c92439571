/*
 * Sends an event's reminders using the current title, organizer name and participants held in
 * Compose state, then summarises the counts in a long toast.
 */
package fr.fendaro.togezer.features.detail

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.R

internal suspend fun envoyerRelances(
    eventId: String,
    myUid: String,
    context: Context,
    title: MutableState<String>,
    organizerName: MutableState<String>,
    participants: MutableState<List<ParticipantUI>>
) {
    val relance = sendReminders(
            eventId = eventId,
            eventTitle = title.value,
            organizerName = organizerName.value,
            myUid = myUid,
            participants = participants.value
        )
        // The sent count, or the "none" text when it is zero, is always the first part; the
        // no-account and failure parts are added only when above zero, so 3 sent, 0 without
        // account and 1 failure yields two parts joined by " · ".
        val message = listOfNotNull(
            if (relance.envoyees > 0) {
                context.getString(R.string.evt_relance_envoyees, relance.envoyees)
            } else {
                context.getString(R.string.evt_relance_aucune)
            },
            if (relance.sansCompte > 0) {
                context.getString(R.string.evt_relance_sans_compte, relance.sansCompte)
            } else {
                null
            },
            if (relance.echecs > 0) {
                context.getString(R.string.evt_relance_echecs, relance.echecs)
            } else {
                null
            }
        ).joinToString(" · ")
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
