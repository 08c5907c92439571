/*
 * Releases a Firestore listener when the effect is disposed; with a null registration, dispose
 * does nothing.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

internal class PlanComposerScreenDisposable(
    private val registration: ListenerRegistration?
) : DisposableEffectResult {
    override fun dispose() {
        registration?.remove()
    }
}
