package fr.fendaro.togezer.features.tchatgz

import androidx.compose.foundation.gestures.PressGestureScope

// Appui sur le micro : onMicPress tout de suite, puis onMicRelease une fois l'appui terminé
// (relâché ou annulé).
suspend fun PressGestureScope.handleMicPress(onMicPress: () -> Unit, onMicRelease: () -> Unit) {
  onMicPress()
  // tryAwaitRelease returns whether the press ended by release or by cancel, and both cases fall
  // through to onMicRelease.
  tryAwaitRelease()
  onMicRelease()
}
