package fr.fendaro.togezer.features.plans

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Sets no properties, so clearAndSetSemantics hides the element from accessibility.
private object EmptySemanticsReceiver : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Empty on purpose; adding any property here would make the element reachable again.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {}
}
