/*
 * Sets a node's accessibility content description to the label that typeLabel gives for the
 * captured type.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class TypeDescriptionSemantics(private val type: String) :
    (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(p1: SemanticsPropertyReceiver) {
        invokeimpl(p1)
    }

    fun invokeimpl(receiver: SemanticsPropertyReceiver) {
        // The string template always yields a non-null String, whatever the lookup returns.
        receiver.contentDescription = "${typeLabel[type]}"
    }
}
