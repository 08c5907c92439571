/*
 * Sends a photo to the style-transfer endpoint and reports the outcome through Compose state
 * holders. It encodes the image, builds a JSON body from the style's key and instruction, posts
 * it, and then writes either resultUrl or a localized message into erreur. loading is set to false
 * on each normal exit, and this function never sets it to true.
 */
package fr.fendaro.togezer.features.ai

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

internal suspend fun runStyleTransfer(
    ctx: Context,
    uri: Uri,
    erreur: MutableState<String?>,
    loading: MutableState<Boolean>,
    style: StyleIA,
    resultUrl: MutableState<String?>,
) {
    // Photo source encodée en base64 pour l'API ; null si l'image ne peut pas être lue.
    val base64 = imageBase64PourStyle(ctx, uri)
    // Stop before calling the API, and clear loading here because the return skips the final
    // reset.
    if (base64 == null) {
        erreur.value = ctx.getString(fr.fendaro.togezer.R.string.style_transfer_image_illisible)
        loading.value = false
        return
    }
    val body = JSONObject()
        .put("style", style.cle)
        .put("prompt", "Transform this photo into ${style.consigne}, keeping the people, their faces and the composition.")
        .put("imageBase64", base64)
    // post yields a Result, and both branches only set state, so the loading reset below runs
    // after either one.
    TogezerApi.post("/api/ai/style-transfer", body).fold(
        onSuccess = { json ->
            val url = lireUrlImage(json)
            if (url != null) {
                resultUrl.value = url
            } else {
                // A success response with no readable image URL counts as an error, and the log
                // keeps at most 200 characters of the body.
                Log.e("StyleTransfer", "🟥 HTTP 200 sans imageURL — ${json.toString().take(200)}")
                erreur.value = ctx.getString(fr.fendaro.togezer.R.string.style_transfer_reponse_vide)
            }
        },
        onFailure = { e ->
            val code = (e as? ApiException)?.code
            Log.e("StyleTransfer", "🟥 style-transfer ${code?.let { "HTTP $it" } ?: "reseau"} — ${e.message?.take(200)}")
            erreur.value = when (code) {
                // A null code means the failure was not an ApiException and is shown as a network
                // error; for example, an ApiException with code 500 falls to the else branch,
                // which puts 500 into the message.
                null -> ctx.getString(fr.fendaro.togezer.R.string.style_transfer_reseau)
                429 -> ctx.getString(fr.fendaro.togezer.R.string.style_transfer_quota)
                else -> ctx.getString(fr.fendaro.togezer.R.string.style_transfer_echec, code)
            }
        },
    )
    loading.value = false
}
