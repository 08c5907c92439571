package fr.fendaro.togezer.features.extra

import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Helper pour le scan QR via Intent ZXing.
 * Si l'app de scan n'est pas disponible, affiche un Toast informatif.
 *
 * Intent ZXing "com.google.zxing.client.android.SCAN" :
 *   - putExtra("SCAN_MODE", "QR_CODE_MODE")
 */
object QRScannerHelper {

    /**
     * Lance l'intent ZXing de scan QR.
     * Si aucune app de scan n'est installee, affiche un Toast.
     *
     * @param context  Context
     */
    fun launchScanner(context: Context) {
        // Any exception here, not just a missing scanner app, ends in the same toast.
        try {
            // Intent ZXing standard
            val intent = Intent("com.google.zxing.client.android.SCAN")
            // Limits the scan to QR codes instead of every barcode format the scanner supports.
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE")
            // This throws ActivityNotFoundException when no app handles the action, which the
            // catch below handles.
            context.startActivity(intent)
        } catch (_: Exception) {
            // Aucune app de scan installee (ActivityNotFoundException) ou autre erreur
            Toast.makeText(
                context,
                "Aucune app de scan QR trouvée — utilise la saisie manuelle",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
