/*
 * Shows a full-screen prompt where the user can paste or scan an invitation received before
 * installing, or skip it. Both pasted and scanned text go through valider. It tries an invitation
 * token first and a referral (parrainage) second. On a match it stores the value through
 * InvitationParLien, records the request through DemandeInvitationInstallation with a source tag,
 * and calls onTermine. Unrecognised text only raises the illisible flag. While scanner is true,
 * the QR scanner replaces this whole screen.
 */
package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.invite.DemandeInvitationInstallation
import fr.fendaro.togezer.data.invite.InvitationParLien
import fr.fendaro.togezer.data.invite.LienInvitation
import fr.fendaro.togezer.features.extra.ComposableSingletonsTier3Batch3
import fr.fendaro.togezer.features.extra.QRScannerScreen
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerViolet

/** Champ (1×/installation) pour coller une invitation reçue avant l'installation. */
@Composable
fun ChampInvitationInstallation(onTermine: () -> Unit) {
    // The context is read during composition so that valider, which runs later from click and scan
    // callbacks, can hand it to the storage calls.
    val context = LocalContext.current
    // Raw text of the field; remember keeps it across recompositions but not if the activity is
    // recreated.
    var lien by remember { mutableStateOf("") }
    // Becomes true only after a failed valider and goes back to false on the next edit, so the
    // error line reflects the last attempt only.
    var illisible by remember { mutableStateOf(false) }
    // When true, the composable renders the scanner and returns early, so none of the form below
    // is composed.
    var scanner by remember { mutableStateOf(false) }
    // Both parsers read the same lien; whichever path succeeds records the request before calling
    // onTermine, so the record exists before the caller moves on.
    fun valider() {
        val token = LienInvitation.jetonDepuisLien(lien)
        val parrainage = LienInvitation.parrainageDepuisLien(lien)
        // A token takes priority: if the text yields both a token and a referral, only the token
        // is kept and the referral is ignored.
        when {
            token != null -> {
                InvitationParLien.retenir(context, token, InvitationParLien.Source.COLLAGE)
                DemandeInvitationInstallation.marquerDemandee(context, "collage")
                onTermine()
            }
            parrainage != null -> {
                InvitationParLien.retenirParrainage(context, parrainage)
                DemandeInvitationInstallation.marquerDemandee(context, "parrainage")
                onTermine()
            }
            else -> illisible = true
        }
    }
    // Le code scanné (lien d'invitation ou de parrainage) suit le même chemin que le lien collé.
    if (scanner) { QRScannerScreen(onDismiss = { scanner = false }, onScanned = { lien = it; valider() }); return }
    // imePadding lifts the centred form above the soft keyboard, and systemBarsPadding keeps it
    // clear of the status and navigation bars.
    Box(
        modifier = Modifier.fillMaxSize().background(BackgroundDark)
            .systemBarsPadding().imePadding().padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("✉️", fontSize = 40.sp)
            Text(
                stringResource(R.string.invitation_installation_titre),
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            Text(
                stringResource(R.string.invitation_installation_texte),
                color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(4.dp))
            // Every keystroke clears illisible, so the error message disappears as soon as the
            // user corrects the text.
            OutlinedTextField(
                value = lien, onValueChange = { lien = it; illisible = false },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.invitation_installation_placeholder)) },
                maxLines = 3,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    cursorColor = TogezerViolet, focusedBorderColor = TogezerViolet,
                    unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
                ),
            )
            // Only shown after neither a token nor a referral could be read from lien.
            if (illisible) {
                Text(
                    stringResource(R.string.invitation_installation_illisible),
                    color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp, textAlign = TextAlign.Center,
                )
            }
            // Disabled for empty or whitespace-only text, so the button never runs valider on
            // blank input; the scan callback sets lien itself and calls valider without this
            // check.
            Button(
                onClick = { valider() },
                enabled = lien.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet),
            ) { Text(stringResource(R.string.invitation_installation_continuer), fontWeight = FontWeight.Bold) }
            // Dismissing the scanner only resets the flag, so any text typed before scanning is
            // still in the field.
            TextButton(onClick = { scanner = true }) { ComposableSingletonsTier3Batch3.scannerQrLabel() }
            // Skipping records the "aucune" source and finishes without reading or validating
            // whatever is in the field.
            TextButton(onClick = { DemandeInvitationInstallation.marquerDemandee(context, "aucune"); onTermine() }) {
                Text(stringResource(R.string.invitation_installation_plustard), color = Color.White.copy(alpha = 0.75f))
            }
        }
    }
}
