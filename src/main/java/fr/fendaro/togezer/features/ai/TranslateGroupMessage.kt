/*
 * Sends the current input text and target language to the translation endpoint, writes the
 * translated field into translated and awards three points; translating brackets the request.
 */
package fr.fendaro.togezer.features.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

suspend fun translateGroupMessage(ctx: Context, translating: MutableState<Boolean>, input: MutableState<String>, lang: MutableState<String>, translated: MutableState<String>) {
    translating.value = true
    val body = JSONObject()
        .put("text", input.value)
        .put("toLang", lang.value)
    val r = TogezerApi.post("/api/translate/message", body)
    r.onSuccess {
        // A reply without a translated key does not throw, because optString returns a default
        // value instead.
        translated.value = it.optString("translated")
        // Three points are granted only when the request succeeded.
        awardPoints(3, ctx.getString(R.string.parity_screens_traduction_de_groupe))
    }
    translating.value = false
}
