package fr.fendaro.togezer.features.plans

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.plans.uncancelEvent
import fr.fendaro.togezer.model.PlanDraft

/**
 * Rétablit un événement suspendu. En cas de réussite, le `draft` n'est plus
 * `suspended` et perd sa raison d'annulation ; sinon une Toast signale que
 * l'événement reste suspendu.
 */
internal suspend fun runUncancelEvent(
  eid: String,
  contexte: Context,
  isEN: Boolean,
  draft: MutableState<PlanDraft>,
) {
  // A false result leaves the draft untouched, so the event stays suspended with its reason.
  val reussi = uncancelEvent(eid)
  if (reussi) {
    // Both fields are reset together, so a restored event never keeps an old cancellation reason.
    draft.value =
        draft.value.copy(
            isCancelled = false,
            cancelReason = null,
        )
  } else {
    // Only failure shows a message; success relies on the updated draft alone.
    Toast.makeText(
            contexte,
            if (isEN) {
              "The event could not be restored. It stays suspended. Try again."
            } else {
              "L'événement n'a pas pu être rétabli. Il reste suspendu. Réessaie."
            },
            Toast.LENGTH_LONG)
        .show()
  }
}
