package fr.fendaro.togezer.features.extra

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.ApiException
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

/**
 * Lance le checkout Stripe d'une contribution.
 * POST /api/cagnotte/checkout → le backend renvoie une `url` ; on ouvre
 * cette URL dans le navigateur. HTTP 403 `cagnotte_stripe_fermee` = cagnotte
 * Stripe fermée côté backend : on le traite proprement, sans crash.
 */
internal suspend fun tripContributeCheckout(
    context: Context,
    tripId: String,
    cagnotteStripeOuverte: Boolean,
    amount: MutableState<String>,
    message: MutableState<String>,
    paiementPasOuvert: String,
) {
    // Any exception not caught by the Result handling is logged only, never shown to the user.
    try {
        // Côté client on n'essaie même pas le checkout si la cagnotte
        // Stripe est fermée.
        if (!cagnotteStripeOuverte) {
            Log.w("TripContribute", "checkout non appele : drapeau cagnotteStripe eteint")
            Toast.makeText(context, paiementPasOuvert, Toast.LENGTH_SHORT).show()
            return
        }
        // An amount that does not parse as a number is sent as 0.0.
        val body = JSONObject().put("tripId", tripId)
            .put("amount", amount.value.toDoubleOrNull() ?: 0.0)
            .put("message", message.value)
        TogezerApi.post("/api/cagnotte/checkout", body)
            .onSuccess { resp ->
                val url = resp.optString("url")
                // A blank or missing url opens nothing and shows no message.
                if (url.isNotBlank()) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
            .onFailure { e ->
                // L'erreur 403 cagnotte_stripe_fermee est logguée
                // explicitement, côté UX on affiche le même message que
                // lorsque la cagnotte est fermée côté client.
                val isFermee = (e as? ApiException)?.code == 403 &&
                    runCatching { JSONObject((e as ApiException).message).optString("error") }
                        .getOrNull() == "cagnotte_stripe_fermee"
                // The log shows the HTTP code, or "reseau" when the failure is not an
                // ApiException.
                Log.e(
                    "TripContribute",
                    "POST /api/cagnotte/checkout -> HTTP " +
                        (((e as? ApiException)?.code ?: "reseau")) +
                        (if (isFermee) " (cagnotte_stripe_fermee)" else ""),
                )
                // Only a 403 whose message body parses as JSON with error "cagnotte_stripe_fermee"
                // gets the same toast as the client-side closed check; any other failure shows its
                // raw message.
                if (isFermee) {
                    Toast.makeText(context, paiementPasOuvert, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
    } catch (e: Exception) {
        Log.e("TripContribute", "checkout : " + e.message)
    }
}
