/*
 * Sends the band's paid flag and monthly price through TogezerApi.put, wrapped in tracer with the
 * same path, then sets saving to false.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

suspend fun saveBandMonetization(bandId: String, premium: MutableState<Boolean>, price: MutableState<String>, saving: MutableState<Boolean>) {
    // The price "4,99" is sent as 4.99, and text that does not parse is sent as 0.0.
    tracer("/api/bands/$bandId/monetize", TogezerApi.put("/api/bands/$bandId/monetize", JSONObject().put("isPaid", premium.value).put("monthlyPrice", price.value.replace(',', '.').toDoubleOrNull() ?: 0.0)))
    saving.value = false
}
