/*
 * Sends a pulse through onSend and reports the result. On success it shows the success overlay and
 * runs triggerFirstPulse through ctx.jalon. On failure it shows a long toast with the error.
 */
package fr.fendaro.togezer.features.pulse

import android.content.Context
import android.widget.Toast
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.extra.jalon

internal suspend fun sendPulseAndReport(
    onSend: suspend (String, List<String>, Audience) -> Result<String>,
    transcription: String,
    parsedHashtags: List<String>,
    selectedAudience: Audience,
    ctx: Context,
    setIsPulsing: (Boolean) -> Unit,
    setShowSuccessOverlay: (Boolean) -> Unit
) {
    // isPulsing is reset only on failure. A null exception message goes into the toast as an empty
    // string.
    onSend(transcription, parsedHashtags, selectedAudience).fold(
        onSuccess = { setShowSuccessOverlay(true); ctx.jalon { triggerFirstPulse() } },
        onFailure = {
            setIsPulsing(false)
            Toast.makeText(
                ctx,
                ctx.getString(R.string.pulse_envoi_echoue, it.message ?: ""),
                Toast.LENGTH_LONG
            ).show()
        }
    )
}
