/*
 * Click handler that marks one photo URL as being edited by writing it into shared Compose state.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.runtime.MutableState

class EditPhotoUrlAction(
    private val url: String,
    private val editingURL: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        editingURL.value = url
    }
}
