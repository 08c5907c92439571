package fr.fendaro.togezer.features.photo

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Semantics block that sets no property, used to clear a node's semantics.
 */
object FilterToolbarSemanticsEmpty : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Sets nothing, so the receiving node ends up with no semantics of its own.
     */
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        /* no-op */
    }
}
