/*
 * Runs a photo Pulse from opening to publication. When ouvert becomes true, it checks the photo
 * quota and then starts the system camera preview capture. A returned bitmap is kept in Compose
 * state and uses up one quota unit. The bitmap opens a full-screen preview dialog; once the
 * preview returns a file, a confirmation dialog takes its place, and its confirm action publishes
 * through PulseService.createPulse with the last known location. Cancelling or dismissing either
 * dialog clears that state, so no dialog is shown.
 */
package fr.fendaro.togezer.features.pulse

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.android.gms.location.LocationServices
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.freemium.UsageQuotaManager
import fr.fendaro.togezer.model.pulse.AudiencePulse
import java.io.File
import kotlinx.coroutines.tasks.await

/**
 * FluxPulse — capture une photo via [ActivityResultContracts.TakePicturePreview]
 * (qui renvoie un Bitmap) puis enchaîne sur le flow Preview → Confirmation.
 */
@Composable
fun FluxPulse(
    ouvert: Boolean,
    onFerme: () -> Unit,
) {
    val context = LocalContext.current
    // bitmap decides whether any dialog is shown; fichier decides which one: preview while it is
    // null, confirmation once it is set.
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var fichier by remember { mutableStateOf<File?>(null) }

    // onFerme runs for every result, so the caller can reset ouvert; a null bitmap from a
    // cancelled capture consumes no quota.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bmp: Bitmap? ->
        onFerme()
        if (bmp != null) {
            bitmap = bmp
            // Freemium — quota Pulse photo consommé une fois la capture obtenue.
            UsageQuotaManager.consommer(UsageQuotaManager.Quota.PULSE_PHOTO)
        }
    }

    // Keyed on ouvert, so it runs again only when the flag changes, and does nothing when the flag
    // turns false.
    LaunchedEffect(ouvert) {
        if (!ouvert) return@LaunchedEffect
        val premium = UsageQuotaManager.estPremium()
        // When the quota is reached, the toast shows the Pulse photo cap and the camera is never
        // launched.
        if (!UsageQuotaManager.canAttachPulsePhoto(premium)) {
            onFerme()
            Toast.makeText(
                context,
                context.getString(
                    R.string.quota_pulse_photo_atteint,
                    UsageQuotaManager.plafond(UsageQuotaManager.Quota.PULSE_PHOTO),
                ),
                Toast.LENGTH_LONG
            ).show()
            return@LaunchedEffect
        }
        // TakePicturePreview takes no input, hence null.
        launcher.launch(null)
    }

    bitmap?.let { bmp ->
        if (fichier == null) {
            Dialog(
                onDismissRequest = { bitmap = null },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = false,
                ),
            ) {
                PulsePreviewView(
                    bitmap = bmp,
                    onContinue = { _, file -> fichier = file },
                    onCancel = { bitmap = null },
                )
            }
        } else {
            // Dismissing here resets both values, which closes the flow instead of going back to
            // the preview.
            Dialog(
                onDismissRequest = {
                    bitmap = null
                    fichier = null
                },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = false,
                ),
            ) {
                // onConfirm câblé sur PulseService.createPulse.
                val onConfirm = remember<suspend (String, List<String>, Audience) -> Result<String>>(context, bmp) {
                    { texte, keywords, audience ->
                        runCatching {
                            // Géoloc : dernière position connue ; si indisponible
                            // → fallback (0,0).
                            val client = LocationServices.getFusedLocationProviderClient(context)
                            // A failed location lookup gives null instead of failing the
                            // publication; the coordinates then fall back to 0.0.
                            val loc = runCatching {
                                client.lastLocation.await()
                            }.getOrNull()
                            // For example, Audience.Band gives BANDE together with its groupId as
                            // bandId, and no destinataires.
                            val serviceAudience = when (audience) {
                                is Audience.Public -> AudiencePulse.PUBLIC
                                is Audience.Band -> AudiencePulse.BANDE
                                is Audience.Contact -> AudiencePulse.SELECTION
                            }
                            // groupId is set only for Band, and destinataires holds one uid only
                            // for Contact; every other case gets null or an empty list.
                            val groupId = (audience as? Audience.Band)?.groupId
                            val destinataires = (audience as? Audience.Contact)
                                ?.let { listOf(it.uid) }
                                ?: emptyList()
                            // The outer runCatching turns any exception from createPulse into a
                            // failed Result for PulseConfirmationView. fichier is read when the
                            // call runs, not when the lambda is remembered.
                            PulseService.createPulse(
                                text = texte,
                                hashtags = keywords,
                                lat = loc?.latitude ?: 0.0,
                                lng = loc?.longitude ?: 0.0,
                                address = "",
                                audience = serviceAudience,
                                bandId = groupId,
                                sharedWith = destinataires,
                                photo = bmp,
                                audio = fichier,
                            )
                        }
                    }
                }
                // This branch is reached only after fichier has been set, which is what the
                // non-null assertion relies on.
                PulseConfirmationView(
                    bitmap = bmp,
                    mediaFile = fichier!!,
                    modeId = "",
                    onConfirm = onConfirm,
                    onAnnuler = {
                        bitmap = null
                        fichier = null
                    },
                )
            }
        }
    }
}
