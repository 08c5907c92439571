/*
 * This click handler removes the pair (n, a) from the shared places list. The minus operator drops
 * only the first equal pair, or nothing if the pair is absent.
 */
package fr.fendaro.togezer.features.extra

import androidx.compose.runtime.MutableState

internal class RemovePlaceAction(
    private val n: String,
    private val a: String,
    private val places: MutableState<List<Pair<String, String>>>,
) : Function0<Unit> {
    override fun invoke() {
        this@RemovePlaceAction.places.value = this@RemovePlaceAction.places.value - (n to a)
    }
}
