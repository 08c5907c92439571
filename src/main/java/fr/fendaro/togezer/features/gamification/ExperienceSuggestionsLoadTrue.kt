package fr.fendaro.togezer.features.gamification

/** Coroutine body that calls the suggestion loader with `true`. */
class ExperienceSuggestionsLoadTrue(
    private val loadSuggestions: suspend (forceRefresh: Boolean) -> Unit,
) {
    /**
     * The single argument fills the loader's forceRefresh parameter; nothing else is passed.
     */
    suspend operator fun invoke() = loadSuggestions(true)
}
