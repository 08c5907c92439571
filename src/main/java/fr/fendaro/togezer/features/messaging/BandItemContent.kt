/*
 * Emits one lazy-list row per band, each wrapping the band as a recipient and reporting taps
 * through onSelect.
 */
package fr.fendaro.togezer.features.messaging

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// One selectable row per band, subtitled with its member count
internal fun LazyListScope.bandItems(
    bands: List<BandSummary>,
    selected: MessageRecipient?,
    onSelect: (MessageRecipient) -> Unit,
) {
    items(bands) { band ->
        val recipient = MessageRecipient.Band(band)
        // Selection compares ids, not whole summaries, so the same band with a changed member
        // count stays highlighted.
        RecipientRow(
            recipient = recipient,
            selected = selected is MessageRecipient.Band && selected.summary.id == band.id,
            subtitle = "${band.memberCount} membres",
            onClick = { onSelect(MessageRecipient.Band(band)) }
        )
    }
}
