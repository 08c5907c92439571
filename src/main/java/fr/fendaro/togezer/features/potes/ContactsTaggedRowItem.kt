/*
 * Renders one ContactRow per lazy-list index and stores the contact of any tapped row in the
 * shared selectedContact state.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.fendaro.togezer.ui.components.compose

class ContactsTaggedRowItem(
    private val items: List<ContactUI>,
    private val selectedContact: MutableState<ContactUI?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // The index must lie within items, or the lookup throws.
        val ui = items[index]
        composer.compose {
        // inviteState is left to ContactRow's default; a null or empty uid gets no test tag, while
        // uid abc gives Contacts.row.abc.
        ContactRow(
            item = ui,
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .then(if (ui.uid?.isNotEmpty() == true) Modifier.testTag("Contacts.row.${ui.uid}") else Modifier),
            onInvite = { selectedContact.value = ui },
        )
        }
    }
}
