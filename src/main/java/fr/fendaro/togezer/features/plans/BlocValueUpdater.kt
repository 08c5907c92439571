package fr.fendaro.togezer.features.plans

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.events.CreationEvenement
import fr.fendaro.togezer.model.PlanBlocInstance
import fr.fendaro.togezer.model.PlanDraft

/**
 * `(key, value) -> Unit` — écrit UNE valeur du bloc dans le `draft`, puis
 * reporte les valeurs du bloc mis à jour via [CreationEvenement.reporterBloc].
 */
internal class BlocValueUpdater(
  private val bloc: PlanBlocInstance,
  private val draftState: MutableState<PlanDraft>,
) : (String, String) -> Unit {
  override fun invoke(key: String, value: String) {
    // The new value is written first, so the values passed on below already include it.
    val updatedDraft = draftState.value.updateBlocValue(bloc.id, key, value)
    // If the bloc is missing from the updated draft, an empty map is passed on instead of skipping
    // the call.
    draftState.value =
        CreationEvenement.reporterBloc(
            updatedDraft,
            bloc.id,
            updatedDraft.bloc(bloc.id)?.values ?: emptyMap<String, String>())
  }
}
