/*
 * Shows a fixed message that the souvenir film is being generated; nothing is requested, so
 * loading clears at once.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.MutableState

fun requestSouvenirFilm(loading: MutableState<Boolean>, result: MutableState<String>) {
    loading.value = true
    result.value = "🎥 Le film souvenir est en cours de génération...\nTu recevras une notification quand il sera prêt."
    loading.value = false
}
