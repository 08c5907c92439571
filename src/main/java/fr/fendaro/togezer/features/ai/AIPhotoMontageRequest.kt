package fr.fendaro.togezer.features.ai

import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class AIPhotoMontageRequest(
    private val photos: MutableState<List<Uri>>,
    private val resultUrl: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun run() {
        val body = JSONObject().apply {
            put("photoCount", photos.value.size)
            put("lang", "fr")
        }

        // Only the photo count is sent in the body, not the images.
        resultUrl.value = callAI("/api/ai/photo-montage", body)
        // Cleared after the result is set; an exception from callAI skips this.
        loading.value = false
    }
}
