/*
 * Draws an 80 dp rounded, cropped thumbnail of the photo at one index, with a small remove button
 * in its top-right corner. Clicking that button filters the URI out of the shared photo state. The
 * list that is read here is passed in separately from that state, so it is the snapshot the caller
 * supplied.
 */
package fr.fendaro.togezer.features.ai

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

internal class AIPhotoMontageItem(private val items: List<Uri>, private val photos: MutableState<List<Uri>>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be inside items, or the lookup throws.
        val uri = items[index]

        Box(
            Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            AsyncImage(
                model = uri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // Keyed on the URI, so the click handler is rebuilt only when this slot shows a
            // different photo.
            val onClick = remember(uri) { AIPhotoMontageRemove(photos, uri) }

            IconButton(
                onClick = onClick,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(24.dp),
                content = AIPhotoMontageIconContent
            )
        }
    }
}
