/*
 * Sends a bitmap of a bill to the server for item extraction and writes the result into Compose
 * state held by the caller. The image is compressed to JPEG, Base64-encoded as a data URI and
 * posted. On success a receipt quota is consumed, each returned entry becomes a BillItem with a
 * fresh id, and the total is recomputed. Failures show only as short toasts.
 */
package fr.fendaro.togezer.features.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

// ── Helpers ───────────────────────────────────────────────────────────────────

internal suspend fun parseBillImage(
    bitmap: android.graphics.Bitmap,
    context: Context,
    isProcessing: MutableState<Boolean>,
    billItems: MutableState<List<BillItem>>,
    totalAmount: MutableDoubleState,
) {
    isProcessing.value = true
    try {
        val baos = ByteArrayOutputStream()
        // JPEG quality is 80 of 100, and the whole encoded image is held in memory before Base64
        // encoding.
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, baos)
        val b64 = Base64.getEncoder().encodeToString(baos.toByteArray())
        val body = JSONObject().put("imageBase64", "data:image/jpeg;base64,$b64")
        TogezerApi.post("/api/split/parse-bill", body)
            .onFailure { e ->
                Toast.makeText(context, "Erreur OCR: ${e.message}", Toast.LENGTH_SHORT).show()
            }.onSuccess { json ->
                fr.fendaro.togezer.features.freemium.UsageQuotaManager.consommer(
                    fr.fendaro.togezer.features.freemium.UsageQuotaManager.Quota.COLOC_RECEIPT
                )
                // A response without an items array still consumes the quota but leaves the
                // existing items and total unchanged.
                val arr = json.optJSONArray("items") ?: return@onSuccess
                val parsed = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Missing fields fall back to a localized default name and an amount of 0.0,
                    // so entries [5.5, missing] total 5.5.
                    BillItem(
                        id = UUID.randomUUID().toString(),
                        name = o.optString("name", context.getString(R.string.splitbill_article)),
                        amount = o.optDouble("amount", 0.0),
                    )
                }
                billItems.value = parsed
                val sum = parsed.sumOf { it.amount }
                totalAmount.doubleValue = sum
            }
    } catch (e: Exception) {
        Toast.makeText(context, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
    }
    // This line runs after success, after a failure result and after any caught Exception, so the
    // flag set at the start is always cleared in those cases.
    isProcessing.value = false
}
