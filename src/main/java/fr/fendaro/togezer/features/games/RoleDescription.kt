/*
 * A semantics block that sets a node's accessibility content description to the role's name as a
 * string.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class RoleDescription(
    val role: BOTCRole,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = role.name.toString()
    }
}
