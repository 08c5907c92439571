package fr.fendaro.togezer.features.potes

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Stateless semantics block, shared as one object so every use passes the same instance.
 */
internal object BandesContentClearSemanticsAction : (SemanticsPropertyReceiver) -> Unit {

    override operator fun invoke(semantics: SemanticsPropertyReceiver) {
        // Sets no properties, so the cleared semantics stay empty.
    }
}
