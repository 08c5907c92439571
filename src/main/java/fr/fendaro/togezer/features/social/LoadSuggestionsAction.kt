/*
 * Wraps a suggestion reload as a no-argument callback. Each call passes the captured scope, uid,
 * both states and the fixed type to loadSuggestions.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoadSuggestionsAction(
    private val type: String,
    private val scope: CoroutineScope,
    private val uid: String,
    private val selectedType: MutableState<String>,
    private val suggestions: MutableState<List<DNASuggestion>>
) : () -> Unit {

    override fun invoke() {
        reload()
    }

    fun reload() {
        loadSuggestions(scope, uid, selectedType, suggestions, type)
    }
}
