package fr.fendaro.togezer.features.happening

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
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
    isCreating: MutableState<Boolean>,
    context: Context,
    created: MutableState<Boolean>,
    onCreated: () -> Unit,
) {
    val currentUser = FirebaseAuth.getInstance().currentUser
    // A signed-out user, or one without a display name, gets an empty organizer name.
    val creatorName = currentUser?.displayName ?: ""
    // The date is always 24 hours after now: 86,400,000 ms.
    val happening = Happening(
        title = title.value.trim(),
        description = description.value.trim(),
        category = category.value,
        organizerName = if (organizerAnonymous.value) "Anonyme" else creatorName,
        organizerAnonymous = organizerAnonymous.value,
        placeName = placeName.value.trim(),
        date = Date(System.currentTimeMillis() + 86_400_000L),
        chatEnabled = chatEnabled.value,
        chatAnonymousAllowed = chatAnonymous.value,
        radiusKm = radiusKm.value.toDouble()
    )
    val createdId = HappeningStore.create(happening)
    // Cleared before the null check so the loading state also ends on failure.
    isCreating.value = false
    // A null id means publishing failed; created stays false and onCreated is never called.
    if (createdId == null) {
        Toast.makeText(context, context.getString(R.string.happening_creation_echouee), Toast.LENGTH_LONG).show()
        return
    }
    created.value = true
    // Laisse l'état "succès" affiché avant d'appeler onCreated
    delay(1500)
    onCreated()
}
