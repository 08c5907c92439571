/*
 * Packages the states, coroutine scope and save callback needed to invite before saving into a
 * no-argument function object, so it can be handed wherever a plain click callback is expected.
 * The state holders themselves are kept rather than their values, so each call sees whatever the
 * draft and flags hold at that moment, not at construction.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.events.ChampCreation
import fr.fendaro.togezer.model.PlanDraft
import java.util.Date
import kotlinx.coroutines.CoroutineScope

/**
 * `() -> Unit` — transmet ses captures telles quelles à
 * [inviterAvantEnregistrement].
 */
internal class InviterAvantEnregistrementAction(
  private val draftState: MutableState<PlanDraft>,
  private val creation: Boolean,
  private val dateInitiale: Date?,
  private val champsSignalesState: MutableState<Set<ChampCreation>>,
  private val composerScope: CoroutineScope,
  private val preparationInvitesState: MutableState<Boolean>,
  private val enregistrerEnArrierePlan: suspend (PlanDraft) -> String?,
  private val echecInvitesState: MutableState<Boolean>,
  private val bandeAConvierState: MutableState<String?>,
  private val moi: String?,
  private val selecteurCreationState: MutableState<SelecteurCreation?>,
) : () -> Unit {
  /**
   * Takes no input of its own; every argument comes from the constructor, so repeated calls differ
   * only through the current contents of the shared state holders.
   */
  override fun invoke() {
    // The arguments follow the callee's parameter order; since several share the type
    // MutableState, swapping two would still compile.
    inviterAvantEnregistrement(
        draftState,
        creation,
        dateInitiale,
        champsSignalesState,
        composerScope,
        preparationInvitesState,
        enregistrerEnArrierePlan,
        echecInvitesState,
        bandeAConvierState,
        moi,
        selecteurCreationState,
    )
  }
}
