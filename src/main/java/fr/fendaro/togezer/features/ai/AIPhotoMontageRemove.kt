/*
 * When invoked, drops every entry equal to the given URI from the shared photo list.
 */
package fr.fendaro.togezer.features.ai

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class AIPhotoMontageRemove(private val photos: MutableState<List<Uri>>, private val uri: Uri) : () -> Unit {
    override fun invoke() {
        photos.value = photos.value.filter { it != uri }
    }
}
