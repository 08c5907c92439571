/*
 * Turns the creation form's state holders into a Happening, saves it through HappeningStore, and
 * sets the form's flags so the screen shows either failure or success. A separate helper chains
 * the system date and time dialogs to fill in the happening's date. isCreating is only reset to
 * false here, once the store call has returned.
 */
package fr.fendaro.togezer.features.happening

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.spots.RechercheAdresse
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.delay

/**
 * Construit et publie le Happening, puis appelle onCreated après une courte
 * pause. Toast sur échec de publication.
 */
internal suspend fun createHappening(
    title: MutableState<String>,
    description: MutableState<String>,
    category: MutableState<HappeningCategory>,
    organizerAnonymous: MutableState<Boolean>,
    placeName: MutableState<String>,
    chatEnabled: MutableState<Boolean>,
    chatAnonymous: MutableState<Boolean>,
    radiusKm: MutableState<Float>,
    date: MutableState<Date>,
    isCreating: MutableState<Boolean>,
    context: Context,
    created: MutableState<Boolean>,
    onCreated: () -> Unit,
) {
    val currentUser = FirebaseAuth.getInstance().currentUser
    // With no signed-in user or no display name, this is empty. It is stored only when the
    // organizer is not anonymous.
    val creatorName = currentUser?.displayName ?: ""
    // Saved at the coordinates of the place the user named, (0, 0) when it can't be found.
    val lieu = (RechercheAdresse.chercher(context, placeName.value) as? RechercheAdresse.Issue.Trouve)?.suggestions?.firstOrNull()
    // Title, description and place name are trimmed. radiusKm widens from Float to Double, so 2.5f
    // becomes 2.5.
    val happening = Happening(
        title = title.value.trim(),
        description = description.value.trim(),
        category = category.value,
        organizerName = if (organizerAnonymous.value) "Anonyme" else creatorName,
        organizerAnonymous = organizerAnonymous.value,
        placeName = placeName.value.trim(),
        latitude = lieu?.latitude ?: 0.0,
        longitude = lieu?.longitude ?: 0.0,
        date = date.value,
        chatEnabled = chatEnabled.value,
        chatAnonymousAllowed = chatAnonymous.value,
        radiusKm = radiusKm.value.toDouble()
    )
    val createdId = HappeningStore.create(happening)
    // Cleared before the branch so the in-progress state ends on both failure and success.
    isCreating.value = false
    if (createdId == null) {
        Toast.makeText(context, context.getString(R.string.happening_creation_echouee), Toast.LENGTH_LONG).show()
        return
    }
    created.value = true
    // Laisse l'état "succès" affiché avant d'appeler onCreated
    delay(1500)
    onCreated()
}

/** Le jour puis l'heure du happening, par les sélecteurs du système ; [quand] prend le choix. */
internal fun choisirDate(context: Context, quand: MutableState<Date>) {
    // Seeds both dialogs from the current value so they open on the existing choice.
    val c = Calendar.getInstance().apply { time = quand.value }
    // The time dialog opens only after a day is picked, and it uses 24-hour mode. Cancelling
    // either dialog leaves quand unchanged. clear() zeroes the seconds and milliseconds, so
    // picking 14:30 yields exactly 14:30:00.000.
    DatePickerDialog(context, { _, annee, mois, jour ->
        TimePickerDialog(context, { _, heure, minute ->
            quand.value = Calendar.getInstance().apply { clear(); set(annee, mois, jour, heure, minute) }.time
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).apply {
        setTitle(context.getString(R.string.happening_selection_de_la_date))
    }.show()
}
