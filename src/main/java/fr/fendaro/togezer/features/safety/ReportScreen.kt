package fr.fendaro.togezer.features.safety

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows a full-screen report form where the user picks one reason and may add details, then posts
 * them as JSON to /api/reports. On success it confirms, waits 1.5 seconds and calls onDismiss. On
 * failure it shows the error and lets the user try again. targetId and targetUID may each be null;
 * they are passed straight into the request body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportSheet(
    targetType: String,
    targetId: String? = null,
    targetUID: String? = null,
    onDismiss: () -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The Firebase user is read during composition, so the name sent is the one known when the
    // sheet last recomposed, not when the button was pressed.
    val auth = FirebaseAuth.getInstance()
    val currentUser = auth.currentUser
    // With no signed-in user, or a user without a display name, the report carries an empty
    // reporterName rather than omitting the field.
    val currentName = currentUser?.displayName ?: ""
    // Stays null until a card is tapped, and the submit button is disabled while it is null.
    // Tapping another card replaces the choice, so only one reason is ever selected.
    var selectedReason by remember { mutableStateOf<ReportReason?>(null) }
    var details by remember { mutableStateOf("") }
    // isSending and isSent together with selectedReason decide whether the submit button is
    // enabled. This stops a second request while one is in flight or after one has succeeded.
    var isSending by remember { mutableStateOf(false) }
    // Never reset inside the sheet, so a given sheet instance sends at most one successful report.
    var isSent by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.report_signaler), fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnBackground) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BackgroundDark,
                    titleContentColor = OnBackground
                )
            )
        },
        containerColor = BackgroundDark
    ) { innerPadding ->
        Column(
            Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

        // Header
        Text("🛡️", fontSize = 40.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.report_signaler_un_contenu),
            color = OnBackground,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            stringResource(R.string.report_votre_signalement_est_confidentiel),
            color = OnSurfaceMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(24.dp))
        Text(
            stringResource(R.string.report_motif_du_signalement),
            color = OnSurfaceMuted.copy(alpha = 0.5f),
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))

        // Reasons list
        ReportReason.entries.forEach { reason ->
            val isSelected = selectedReason == reason
            // One card per ReportReason entry, in the enum's declaration order. The selected card
            // is tinted red for urgent reasons and violet otherwise, and it gains an outline
            // border. Unselected cards share a faint white fill.
            Surface(
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable { selectedReason = reason },
                shape = RoundedCornerShape(12.dp),
                color = if (isSelected) (if (reason.urgent) Error.copy(alpha = 0.08f) else TogezerViolet.copy(alpha = 0.08f)) else Color.White.copy(alpha = 0.04f),
                border = if (isSelected) ButtonDefaults.outlinedButtonBorder(enabled = true) else null
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Semantics are cleared so screen readers announce the label and not the
                    // decorative emoji.
                    Text(reason.emoji, fontSize = 22.sp, modifier = Modifier.clearAndSetSemantics {})
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(reason.label, color = if (reason.urgent) Error else OnBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // Only urgent reasons get this extra priority line, and their label is
                        // also drawn in the error colour.
                        if (reason.urgent) Text(stringResource(R.string.report_signalement_prioritaire_traite_immediatement), color = Error.copy(alpha = 0.7f), fontSize = 10.sp)
                    }
                    if (isSelected) Text("✓", color = if (reason.urgent) Error else TogezerViolet, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Details
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.report_details_optionnel),
            color = OnSurfaceMuted.copy(alpha = 0.5f),
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(6.dp))
        Surface(shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.06f)) {
            // Any length and any whitespace are accepted while typing; the text is trimmed only
            // when it is put into the request body.
            TextField(
                value = details, onValueChange = { details = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                placeholder = { Text(stringResource(R.string.report_decrivez_le_probleme), color = OnSurfaceMuted) },
                colors = TextFieldDefaults.colors(
                    focusedTextColor = OnBackground, unfocusedTextColor = OnBackground,
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                    cursorColor = TogezerViolet, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
                )
            )
        }

        Spacer(Modifier.height(20.dp))

        // Submit button
        Button(
            onClick = {
                scope.launch {
                    // Set first, inside the coroutine, so the button disables and shows the
                    // spinner before the network call starts.
                    isSending = true
                    val body = JSONObject()
                    body.put("reporterName", currentName)
                    body.put("targetType", targetType)
                    // Null targets become empty strings, so the body always has the same six keys
                    // whichever target arguments the caller gave. For example, a report with only
                    // targetUID sends targetId as "".
                    body.put("targetId", targetId ?: "")
                    body.put("targetUID", targetUID ?: "")
                    // The fallback to an empty reason cannot be reached from the button, which is
                    // disabled until a reason is chosen.
                    body.put("reason", selectedReason?.key ?: "")
                    body.put("details", details.trim())
                    // The request suspends this coroutine; exactly one of the two handlers below
                    // runs, depending on the result.
                    TogezerApi.post("/api/reports", body).onFailure { e ->
                        Toast.makeText(ctx, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
                    }.onSuccess {
                        // On success isSent flips first, so the button turns mint, the thank-you
                        // text appears and the button stays disabled even after isSending is
                        // cleared.
                        isSent = true
                        Toast.makeText(ctx, "🛡️ Signalement envoyé", Toast.LENGTH_SHORT).show()
                        // The 1500 ms pause keeps the confirmation visible before the sheet
                        // closes. Because it suspends here, onDismiss and the reset of isSending
                        // below both wait for it.
                        delay(1500)
                        onDismiss()
                    }
                    // Runs after either outcome: after the toast on failure, re-enabling the
                    // button for a retry since isSent is still false, or after the delay and
                    // onDismiss on success.
                    isSending = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = selectedReason != null && !isSending && !isSent,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isSent) TogezerMint else
                    if (selectedReason?.urgent == true) Error else TogezerViolet
            )
        ) {
            // The spinner check comes first, so it takes priority over the sent label whenever
            // both flags are true.
            if (isSending) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else if (isSent) {
                Text(stringResource(R.string.report_signalement_envoye), color = Color.White, fontWeight = FontWeight.Bold)
            } else {
                Text(stringResource(R.string.report_envoyer_le_signalement), color = Color.White, fontWeight = FontWeight.Bold)
            }
        }

        // Shown below the button only after a successful send, and stays until the sheet is
        // dismissed.
        if (isSent) {
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.report_merci_notre_equipe_examinera),
                color = TogezerMint,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }

        }
    }
}

/**
 * A small warning icon that opens ReportSheet in a dialog for the given target. The three target
 * arguments are forwarded unchanged. The icon tint defaults to half-transparent white so it stays
 * unobtrusive over content.
 */
@Composable
fun ReportButton(
    targetType: String,
    targetId: String? = null,
    targetUID: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = Color.White.copy(alpha = 0.5f)
) {
    // Each button holds its own dialog flag, so several report buttons on one screen open
    // independent sheets.
    var showDialog by remember { mutableStateOf(false) }

    IconButton(onClick = { showDialog = true }, modifier = modifier) {
        Icon(
            Icons.Default.Warning,
            contentDescription = stringResource(R.string.report_signaler_ce_contenu),
            modifier = Modifier.size(18.dp),
            tint = tint
        )
    }

    if (showDialog) {
        // Closing by back press or tapping outside and closing from the sheet's own onDismiss both
        // just clear showDialog. usePlatformDefaultWidth = false lets the sheet's fillMaxSize span
        // the whole screen instead of the platform's narrower dialog width.
        Dialog(
            onDismissRequest = { showDialog = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // The sheet leaves composition when showDialog turns false, so its remembered reason,
            // details and sent state start fresh each time the dialog reopens.
            ReportSheet(
                targetType = targetType,
                targetId = targetId,
                targetUID = targetUID,
                onDismiss = { showDialog = false }
            )
        }
    }
}
