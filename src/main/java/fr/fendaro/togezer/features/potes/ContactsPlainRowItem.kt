/*
 * Renders one ContactRow per lazy-list index, always with inviteState set to true; an invite tap
 * writes that row's contact into the shared selectedContact state, so readers of that state see
 * the last tapped contact.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.components.compose

class ContactsPlainRowItem(
    private val items: List<ContactUI>,
    private val selectedContact: MutableState<ContactUI?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        val ui = items[index]
        composer.compose {
        // Each tap replaces any earlier selection.
        ContactRow(
            item = ui,
            inviteState = true,
            modifier = Modifier.padding(horizontal = 16.dp),
            onInvite = { selectedContact.value = ui },
        )
        }
    }
}
