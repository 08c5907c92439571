package fr.fendaro.togezer.features.extra

import androidx.compose.runtime.MutableState

/**
 * Click handler for a brand row; the selection state is captured at construction, so a new
 * instance is needed when selection changes.
 */
private class BrandSelectAction(
    private val isSel: Boolean,
    private val brand: TilloBrand,
    private val selectedBrandState: MutableState<TilloBrand?>,
) : () -> Unit {
    // Tapping the selected brand again clears the selection
    override fun invoke() {
        selectedBrandState.value = if (isSel) null else brand
    }
}

/** L'action de sélection d'une carte de marque ; une nouvelle à chaque changement de sélection. */
internal fun brandSelectAction(isSel: Boolean, brand: TilloBrand, selectedBrandState: MutableState<TilloBrand?>): () -> Unit =
    BrandSelectAction(isSel, brand, selectedBrandState)
