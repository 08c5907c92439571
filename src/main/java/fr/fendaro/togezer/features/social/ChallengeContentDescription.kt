/*
 * Semantics block that sets the node's accessibility content description to the challenge text,
 * converted with toString.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class ChallengeContentDescription(private val ch: TGZChallenge) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = ch.text.toString()
    }
}
