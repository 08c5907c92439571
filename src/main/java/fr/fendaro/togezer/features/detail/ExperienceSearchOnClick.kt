package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * If the category is already selected ([sel]), deselects it; otherwise selects
 * [value] as the filter category and launches the search for it.
 */
internal class ExperienceSearchOnClick(
    private val sel: Boolean,
    private val value: String,
    private val selectedCategory: MutableState<String?>,
    private val scope: CoroutineScope,
    private val isSearching: MutableState<Boolean>,
    private val results: MutableState<List<ExperienceOffer>>,
    private val destination: MutableState<String>,
) : () -> Unit {

    /**
     * Clicking a selected chip clears the category to null; clicking any other chip sets it to
     * value, so at most one category is active at a time.
     */
    override fun invoke() {
        selectedCategory.value = if (sel) null else value
        // A search runs only when selecting; deselecting leaves the current results as they are.
        if (!sel) experienceSearchScreenSearch(
            scope,
            isSearching,
            selectedCategory,
            results,
            value,
            destination
        )
    }

}
