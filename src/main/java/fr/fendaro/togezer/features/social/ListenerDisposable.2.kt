package fr.fendaro.togezer.features.social

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

/**
 * Removes the Firestore listener when the effect leaves composition, so no snapshot callbacks
 * arrive after that.
 */
private class ListenerDisposable(private val listener: ListenerRegistration) : DisposableEffectResult {
    override fun dispose() {
        listener.remove()
    }
}
