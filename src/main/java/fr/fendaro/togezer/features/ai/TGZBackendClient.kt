/*
 * Copies a request map into a JSONObject and forwards it, or just a path for GET, to TogezerApi.
 * The outcome is unwrapped with getOrNull, so callers get a JSONObject or null.
 */
package fr.fendaro.togezer.features.ai

import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.data.api.TogezerBackendConfig
import org.json.JSONObject

/**
 * [TGZBackendClient] — Thin facade that routes AI feature calls to [TogezerApi].
 */
object TGZBackendClient {

    val BASE_URL: String = TogezerBackendConfig.BASE_URL          // mirrors TogezerBackendConfig.BASE_URL

    @Suppress("MemberVisibilityCanBePrivate")
    val API_KEY: String = "YOUR_API_KEY"

    suspend fun apiGet(path: String): JSONObject? =
        TogezerApi.get(path).getOrNull()

    suspend fun apiPost(path: String, body: Map<String, Any>): JSONObject? {
        val json = JSONObject()
        for ((key, value) in body) {
            json.put(key, value)
        }
        // A failed outcome becomes null, which TGZAIService treats as no reply.
        return TogezerApi.post(path, json).getOrNull()
    }
}
