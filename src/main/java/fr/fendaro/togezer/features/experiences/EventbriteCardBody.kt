package fr.fendaro.togezer.features.experiences

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler

/** Tap on an Eventbrite row: opens the event's page (a blank URL opens nothing, as in OpenUrl). */
internal class EventbriteOpenAction(private val item: EBEvent, private val uriHandler: UriHandler) : () -> Unit {
    override fun invoke() = OpenUrl(uriHandler)(item.url)
}

/** The body of an Eventbrite row: the event card. */
@Composable
internal fun EventbriteCardBody(item: EBEvent) = EventCard(item)
