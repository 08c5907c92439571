package fr.fendaro.togezer.features.extra

import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

object SocialAIService {

    /** Ameliore une photo via IA. Retourne l'URL de la photo amelioree. */
    suspend fun enhanceImage(imageBase64: String): String? {
        val body = JSONObject().put("imageBase64", imageBase64)
        // Returns null on a failed call or a missing outputUrl, so callers cannot tell these
        // apart.
        return TogezerApi.post("/api/social/enhance", body).getOrNull()?.optString("outputUrl", null)
    }

    /** Genere une carte visuelle via IA. */
    suspend fun generateCard(prompt: String, type: String = "general"): String? {
        // The type defaults to "general" when the caller gives none.
        val body = JSONObject().put("prompt", prompt).put("type", type)
        return TogezerApi.post("/api/social/generate-card", body).getOrNull()?.optString("outputUrl", null)
    }

    /** Supprime le fond d'une photo. */
    suspend fun removeBackground(imageBase64: String): String? {
        // Sends the same body shape as enhanceImage, only to a different endpoint.
        val body = JSONObject().put("imageBase64", imageBase64)
        return TogezerApi.post("/api/social/remove-bg", body).getOrNull()?.optString("outputUrl", null)
    }
}
