/*
 * Semantics block that sets no properties, so invoking it leaves the receiver unchanged.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private object ClearSemanticsReceiver : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(clearAndSetSemantics: SemanticsPropertyReceiver) = Unit
}
