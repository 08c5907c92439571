package fr.fendaro.togezer.features.gamification

/** Coroutine body that calls the suggestion loader with `false`. */
class ExperienceSuggestionsLoadFalse(
    private val loadSuggestions: suspend (forceRefresh: Boolean) -> Unit,
) {
    /**
     * Passes false as forceRefresh; the loader receives no other input here.
     */
    suspend operator fun invoke() = loadSuggestions(false)
}
