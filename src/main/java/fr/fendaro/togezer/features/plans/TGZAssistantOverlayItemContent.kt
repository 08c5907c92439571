/*
 * Draws one clickable row in a lazy list of suggestions and picks its style and handler from the
 * suggestion's action. On either tap, the code first sets the shared userInteracted flag to true
 * and then calls the matching callback, so the flag is already set when that callback runs.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * userInteracted is state supplied by the caller, so the write on tap is seen by whoever reads
 * that state.
 */
class TGZAssistantOverlayItemContent(
    private val items: List<TGZSuggestion>,
    private val onDismiss: () -> Unit,
    private val onAction: (TGZSuggestion) -> Unit,
    private val userInteracted: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val sug = items[index]
        // Only the exact string "dismiss" picks the dismiss row; any other action goes to the
        // action row.
        if (sug.action == "dismiss") {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        userInteracted.value = true
                        onDismiss()
                    },
                shape = RoundedCornerShape(14.dp),
                color = Color.White.copy(alpha = 0.03f),
            ) {
                DismissSuggestionContent(sug)
            }
        } else {
            // Drawn slightly brighter than the dismiss row (alpha 0.05 against 0.03) and with a
            // faint one-dp border.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        userInteracted.value = true
                        onAction(sug)
                    },
                shape = RoundedCornerShape(14.dp),
                color = Color.White.copy(alpha = 0.05f),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f)),
            ) {
                ActionSuggestionContent(sug)
            }
        }
    }
}
