package fr.fendaro.togezer.features.happening

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

/** Retire l'écouteur du chat quand l'effet est supprimé. */
internal class ChatListenerDisposable(private val registration: ListenerRegistration) :
    DisposableEffectResult {
    /**
     * Without remove(), the chat listener keeps receiving updates after the effect leaves
     * composition.
     */
    override fun dispose() { registration.remove() }
}
