package fr.fendaro.togezer.features.ai

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class AIPhotoMontageRequest(
    private val ctx: Context,
    private val photos: MutableState<List<Uri>>,
    private val resultUrl: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun run() {
        // Les photos partent en data URL base64 ; une photo illisible est laissée de côté.
        val images = photos.value.mapNotNull { imageBase64PourStyle(ctx, it) }
        val body = JSONObject().apply {
            put("photoCount", images.size)
            put("photos", JSONArray(images))
            put("lang", "fr")
        }

        resultUrl.value = callAI("/api/ai/photo-montage", body)
        // Cleared after the result is set; a failed call leaves the URL empty.
        loading.value = false
    }
}
