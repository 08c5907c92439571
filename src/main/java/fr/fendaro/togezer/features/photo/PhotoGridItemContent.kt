/*
 * Renders the photo cell at one grid index and turns its actions into shared state changes or a
 * deletion. Fullscreen and edit only store the cell's URL in the caller's MutableState holders.
 * Delete runs asynchronously in the given scope and reports the shortened list afterwards.
 */
package fr.fendaro.togezer.features.photo

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Grid cell content for one photo URL: shows the photo cell and wires
 * its fullscreen, edit and delete actions.
 */
internal class PhotoGridItemContent(
    private val items: List<String>,
    private val coroutineScope: CoroutineScope,
    private val photoURLs: List<String>,
    private val db: FirebaseFirestore,
    private val eventId: String,
    private val onPhotoRemoved: (List<String>) -> Unit,
    private val fullscreenURL: MutableState<String?>,
    private val editingURL: MutableState<String?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val url = items[index]
        PhotoCell(
            url = url,
            onFullscreen = { fullscreenURL.value = url },
            onEditClick = { editingURL.value = url },
            onDeleteClick = {
                coroutineScope.launch {
                    // Built from photoURLs, not items, and drops every entry equal to url,
                    // duplicates included.
                    val updatedURLs = photoURLs.filter { it != url }
                    deleteEventPhotoByUrl(db, eventId, url)
                    // Reached only after the deletion returns; if it throws, the caller never
                    // receives the shortened list.
                    onPhotoRemoved(updatedURLs)
                }
            },
        )
    }
}
