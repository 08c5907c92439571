/*
 * Runs an action at once for signed-in users; for guests it keeps the action and sets an observed
 * reason instead, leaving both for whatever reads them.
 */
package fr.fendaro.togezer.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.fendaro.togezer.auth.AuthManager

class GuestGateController {
    /**
     * A plain field, not Compose state, so it is assigned before visibleReason, whose change is
     * what triggers recomposition.
     */
    internal var pendingAction: (() -> Unit)? = null
    internal var visibleReason: GuestGateReason? by mutableStateOf(null)

    fun require(reason: GuestGateReason, action: () -> Unit) {
        if (AuthManager.isGuest()) {
            pendingAction = action
            visibleReason = reason
        } else {
            action()
        }
    }
}
