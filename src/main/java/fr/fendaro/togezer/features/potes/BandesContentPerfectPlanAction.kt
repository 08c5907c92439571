/*
 * Click handler for the perfect plan: it writes this band's id and name into the shared
 * availability state, closes the band menu and raises the perfect plan flag.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.runtime.MutableState

internal class BandesContentPerfectPlanAction(
    private val bande: BandeUI,
    private val availabilityBandId: MutableState<String?>,
    private val availabilityBandName: MutableState<String?>,
    private val perfectPlanMembers: MutableState<List<String>>,
    private val bandMenuOpenFor: MutableState<String?>,
    private val showPerfectPlan: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        availabilityBandId.value = bande.id
        availabilityBandName.value = bande.name
        // Seeds the plan's member list from the band's current member names.
        perfectPlanMembers.value = bande.memberNames
        bandMenuOpenFor.value = null
        showPerfectPlan.value = true
    }
}
