/*
 * Shows a fixed instruction for photographing a menu; nothing is requested, so loading drops again
 * at once.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.MutableState

fun requestMenuScan(loading: MutableState<Boolean>, result: MutableState<String>) {
    loading.value = true
    result.value = "📋 Prends en photo le menu avec l'appareil photo.\nL'IA analysera les plats et vérifiera les allergies du groupe."
    loading.value = false
}
