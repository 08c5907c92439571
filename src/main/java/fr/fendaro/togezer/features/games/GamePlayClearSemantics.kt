package fr.fendaro.togezer.features.games

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Bloc vide passe a clearAndSetSemantics : retire toutes les semantics.
internal val gamePlayClearSemantics: SemanticsPropertyReceiver.() -> Unit = {}
