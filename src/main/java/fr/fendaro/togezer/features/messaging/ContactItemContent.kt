package fr.fendaro.togezer.features.messaging

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// One selectable row per contact, subtitled with its phone, else its e-mail, else a dash
internal fun LazyListScope.contactItems(
    contacts: List<ContactSummary>,
    selected: MessageRecipient?,
    onSelect: (MessageRecipient) -> Unit,
) {
    items(contacts) { contact ->
        val recipient = MessageRecipient.Contact(contact)
        RecipientRow(
            recipient = recipient,
            selected = selected is MessageRecipient.Contact && selected.summary.id == contact.id,
            subtitle = contact.primaryPhone ?: contact.primaryEmail ?: "—",
            onClick = { onSelect(MessageRecipient.Contact(contact)) }
        )
    }
}
