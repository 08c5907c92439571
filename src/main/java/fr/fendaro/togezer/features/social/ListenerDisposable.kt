package fr.fendaro.togezer.features.social

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

// ── ListenerDisposable — wrapper pour le Firestore listener Compose ──
class ListenerDisposable(private val listener: ListenerRegistration) : DisposableEffectResult {
    /**
     * Removing the Firestore listener when the effect leaves composition stops snapshot callbacks
     * from reaching a disposed screen.
     */
    override fun dispose() = listener.remove()
}
