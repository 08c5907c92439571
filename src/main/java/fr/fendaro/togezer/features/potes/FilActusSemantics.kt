/*
 * Semantics block that adds no properties to the receiver it gets.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object FilActusSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
    }
}
