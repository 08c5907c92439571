package fr.fendaro.togezer.features.detail

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.events.ReponseEvenement

/**
 * Exécute l'écriture de la réponse via [ReponseEvenement], vide le spinner
 * inconditionnellement et ne rafraîchit le compteur de participants que si
 * l'écriture a abouti.
 */
internal suspend fun enregistrerReponse(
    eventId: String,
    value: String,
    context: Context,
    reponseEnCours: MutableState<String?>,
    rechargement: androidx.compose.runtime.MutableIntState
) {
    // Suspends until the write finishes; the returned outcome selects the toast text below.
    val issue = ReponseEvenement.enregistrer(eventId, value)
    // Cleared before the outcome is examined, so the spinner stops for success, refusal and
    // failure alike.
    reponseEnCours.value = null
    val message = when (issue) {
        ReponseEvenement.Issue.ENREGISTREE -> {
            // Bumping this counter is the only refresh trigger here, and it happens only when the
            // answer was recorded.
            rechargement.intValue++
            context.getString(R.string.evt_reponse_enregistree)
        }
        ReponseEvenement.Issue.PAS_INVITE -> context.getString(R.string.evt_reponse_pas_invite)
        ReponseEvenement.Issue.ECHEC -> context.getString(R.string.evt_reponse_echec)
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
