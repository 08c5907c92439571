package fr.fendaro.togezer.features.extra

import androidx.compose.runtime.MutableState

/** Toucher une pastille de couleur : elle devient la couleur du thème. */
internal class NtEditColorClick(private val hex: String, private val themeColor: MutableState<String>) : () -> Unit {
    override fun invoke() { themeColor.value = hex }
}
