/*
 * Renders one Eventbrite event as a card in a lazy list. invoke looks up the event by index,
 * builds a remembered open action for it, and draws EventbriteCardBody inside a full-width,
 * rounded, faintly tinted Surface whose tap runs that action.
 */
package fr.fendaro.togezer.features.experiences

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

// Rendu d’un élément de la liste Eventbrite.
class EventbriteItemContent(
    private val items: List<EBEvent>,
    private val uriHandler: UriHandler
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val item = items[index]
        // Keyed on item and uriHandler, so the action is kept across recompositions and rebuilt
        // only when either changes.
        val openAction = remember(item, uriHandler) { EventbriteOpenAction(item, uriHandler) }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = openAction),      // ✅ ouvre l’URL Eventbrite au tap
            shape = RoundedCornerShape(14.dp),
            color = Color.White.copy(alpha = .03f)
        ) {
            EventbriteCardBody(item = item)
        }
    }
}
