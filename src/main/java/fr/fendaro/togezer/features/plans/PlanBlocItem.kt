/*
 * Renders one row of a lazy list of plan blocs, acting as the item-content lambda that takes a
 * scope, an index, a Composer and a change mask. For each index it picks the bloc instance, reuses
 * or builds an edit handler and an invite-submit action through the Composer's cache, and reads
 * the current flags from the shared MutableState holders. These feed an InvitationBloc passed with
 * the instance and current draft to PlanBlocCard.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import fr.fendaro.togezer.data.events.ChampCreation
import fr.fendaro.togezer.model.PlanBlocInstance
import fr.fendaro.togezer.model.PlanDraft
import fr.fendaro.togezer.ui.components.compose
import java.util.Date
import kotlinx.coroutines.CoroutineScope

internal class PlanBlocItem(
    private val items: List<PlanBlocInstance>,
    private val isEN: Boolean,
    private val dateInitiale: Date,
    private val composerScope: CoroutineScope,
    private val enregistrerEnArrierePlan: suspend (PlanDraft) -> String?,
    private val draft: MutableState<PlanDraft>,
    private val creation: Boolean,
    private val champsSignales: MutableState<Set<ChampCreation>>,
    private val preparationInvites: MutableState<Boolean>,
    private val echecInvites: MutableState<Boolean>,
    private val bandeAConvier: MutableState<String?>,
    private val moi: String,
    private val selecteurCreation: MutableState<SelecteurCreation?>,
    private val bandeNom: MutableState<String?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        items: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        val instance = this.items[index]
        // The updater is rebuilt only when a different instance object sits at this index;
        // otherwise the cached one is reused.
        val onEdit = composer.cache(composer.changedInstance(instance)) { BlocValueUpdater(instance, draft) }
        val isEN = this.isEN
        // The cache key covers only the date, scope and save function, so replacing any other
        // captured MutableState holder keeps the previously built action.
        val onInviteSubmit = composer.cache(
            composer.changedInstance(dateInitiale) or
                composer.changedInstance(composerScope) or
                composer.changedInstance(enregistrerEnArrierePlan)
        ) { InviterAvantEnregistrementAction(draft, creation, dateInitiale, champsSignales, composerScope, preparationInvites, enregistrerEnArrierePlan, echecInvites, bandeAConvier, moi, selecteurCreation) }
        // True as soon as at least one creation field is flagged; an empty set gives false.
        val invalides = champsSignales.value.isNotEmpty()
        val prepare = preparationInvites.value
        val echec = echecInvites.value
        // Yields bandeNom's value only while bandeAConvier is non-null; if bandeAConvier is null
        // the result is null whatever bandeNom holds.
        val invitationBand = {
            val orNull: String? = bandeNom.value
            var selfVal: String? = null
            if (bandeAConvier.value != null) {
                selfVal = orNull
            }
            selfVal
        }
        composer.compose { PlanBlocCard(instance = instance, onEdit = onEdit, isEN = isEN, invitation = InvitationBloc(onInviteSubmit, invalides, prepare, echec, invitationBand()), draft = draft.value) }
    }
}
