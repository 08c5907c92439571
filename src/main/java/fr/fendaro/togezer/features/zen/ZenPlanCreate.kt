package fr.fendaro.togezer.features.zen

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Coroutine body launched to create the zen plan from the current screen state
private fun zenPlanCreate(
    myUid: String,
    myName: String,
    ctx: Context,
    onDismiss: () -> Unit,
    creating: MutableState<Boolean>,
    selectedResult: MutableState<ZenResult>,
    format: MutableState<ZenFormat>,
    invitees: MutableState<List<ZenInvitee>>,
    cagnotteEnabled: MutableState<Boolean>,
    cagnotteTitle: MutableState<String>,
    cagnotteTarget: MutableState<String>,
    cagnotteStripe: MutableState<Boolean>
): suspend CoroutineScope.() -> Unit = {
    createZenPlan(
        myUid,
        myName,
        ctx,
        onDismiss,
        creating,
        selectedResult,
        format,
        invitees,
        cagnotteEnabled,
        cagnotteTitle,
        cagnotteTarget,
        cagnotteStripe
    )
}
