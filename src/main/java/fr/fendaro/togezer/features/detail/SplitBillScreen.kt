/*
 * Builds a bill-splitting screen in Compose: a list of bill items with a running total, and a list
 * of participants, each shown with an equal share of that total. Items come either from a camera
 * snapshot passed to parseBillImage, which fills the item list and the total, or from a manual
 * label-and-amount row. The scan only starts when UsageQuotaManager allows another receipt. All
 * state lives in remember holders inside SplitBillScreen, so it is lost when the screen leaves
 * composition. BillItemContent and NameContent are small row layouts for one item and one
 * participant.
 */
package fr.fendaro.togezer.features.detail

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.freemium.UsageQuotaManager
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerTeal
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Holds the screen state and lays it all out in one LazyColumn. onDismiss is only invoked by the
 * top bar's back button.
 */
@Composable
fun SplitBillScreen(
    initialParticipants: List<String> = emptyList(),
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // These three are kept as State objects, and not only delegated, because parseBillImage
    // receives the holders themselves and writes to them from its coroutine. The delegated vars
    // below read and write the same holders, so updates from either side recompose the screen.
    val itemsState = remember { mutableStateOf(listOf<BillItem>()) }
    val totalState = remember { mutableDoubleStateOf(0.0) }
    val isScanningState = remember { mutableStateOf(false) }
    var items by itemsState
    var total by totalState
    var isScanning by isScanningState
    var participantName by remember { mutableStateOf("") }
    // initialParticipants only seeds this state on first composition. remember has no key, so a
    // different list passed later is ignored while the screen stays composed.
    var participants by remember { mutableStateOf(initialParticipants) }
    var itemLabel by remember { mutableStateOf("") }
    var itemAmount by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(true) }

    // The per-person share is recomputed on each recomposition from total and the participant
    // count. For example, a total of 45.0 with 3 participants gives 15.0 each. With no
    // participants it falls back to 0.0 instead of dividing by zero, which would give NaN for
    // 0.0/0.
    val average = if (participants.isNotEmpty()) total / participants.size else 0.0

    // TakePicturePreview returns a low-resolution Bitmap, or null when the user backs out of the
    // camera. A null result ends here without starting a scan.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap ->
        bitmap?.let { bmp ->
            scope.launch {
                // parseBillImage sets the scanning flag, the item list and the total through this
                // screen's states. It is started from the remembered scope, so it follows this
                // screen's composition.
                parseBillImage(bmp, context, isScanningState, itemsState, totalState)
            }
        }
    }

    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TopAppBar(
                title = { Text("Split bill") },
                navigationIcon = { IconButton(onClick = onDismiss) { Text("<") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BackgroundDark, titleContentColor = OnBackground
                )
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Scan button, limited by the colocation receipt quota
            item {
                // The quota check runs at tap time, before the camera opens. When it fails, the
                // toast shows the limit from UsageQuotaManager.plafond for the receipt quota, and
                // the camera is not launched. The button has no enabled state, so it can be tapped
                // again while a scan is running.
                Button(
                    onClick = {
                        if (UsageQuotaManager.canUploadColocReceipt(UsageQuotaManager.estPremium())) {
                            // TakePicturePreview takes no input, so null is the only argument.
                            cameraLauncher.launch(null)
                        } else {
                            Toast.makeText(
                                context,
                                context.getString(
                                    R.string.quota_recu_atteint,
                                    UsageQuotaManager.plafond(UsageQuotaManager.Quota.COLOC_RECEIPT)
                                ),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.06f))
                ) {
                    Icon(Icons.Default.CameraAlt, contentDescription = stringResource(R.string.gapsbatch_photo), tint = TogezerViolet)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(stringResource(R.string.splitbill_scanner_une_note), color = OnBackground)
                    // The spinner appears in the button only while parseBillImage has isScanning
                    // set to true.
                    if (isScanning) { Spacer(modifier = Modifier.width(8.dp)); CircularProgressIndicator(modifier = Modifier.size(16.dp), color = TogezerViolet, strokeWidth = 2.dp) }
                }
            }

            // Items
            if (items.isNotEmpty()) {
                item { Text("ITEMS") }
                // BillItemRow is built with the current items on each pass over the list content.
                // Its result is then called with the item scope and each index, giving one row per
                // item in list order.
                val ligne = BillItemRow(items)
                items(items.size) { i -> ligne(this, i) }
            }

            // Add item manually
            item {
                Text(stringResource(R.string.splitbill_ajouter_un_article), color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 10.sp, fontWeight = FontWeight.Black)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Surface(modifier = Modifier.weight(2f), shape = RoundedCornerShape(10.dp), color = Color.White.copy(alpha = 0.06f)) {
                        TextField(itemLabel, { itemLabel = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Article") }, singleLine = true, colors = TextFieldDefaults.colors(focusedTextColor = OnBackground, unfocusedTextColor = OnBackground, focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, cursorColor = TogezerViolet, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                    }
                    Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp), color = Color.White.copy(alpha = 0.06f)) {
                        TextField(itemAmount, { itemAmount = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("€") }, singleLine = true, colors = TextFieldDefaults.colors(focusedTextColor = OnBackground, unfocusedTextColor = OnBackground, focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, cursorColor = TogezerViolet, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                    }
                    // The amount accepts either decimal separator: "12,50" becomes "12.50" and
                    // parses to 12.5. A blank label or text that does not parse leaves the fields
                    // as typed and adds nothing. The label is stored as typed, without trimming.
                    IconButton(onClick = {
                        val amount = itemAmount.replace(',', '.').toDoubleOrNull()
                        if (itemLabel.isNotBlank() && amount != null) {
                            // Each item gets a random UUID string as its id, so two items with the
                            // same label and amount stay distinct.
                            items = items + BillItem(UUID.randomUUID().toString(), itemLabel, amount)
                            // total is kept by adding here rather than by summing items. It
                            // therefore only matches the list as long as every change to items
                            // also updates total.
                            total += amount
                            itemLabel = ""; itemAmount = ""
                        }
                    }) { Text("+") }
                }
            }

            // Total
            item {
                Surface(shape = RoundedCornerShape(14.dp), color = TogezerTeal.copy(alpha = 0.1f)) {
                    Row(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                        Text(stringResource(R.string.tripdetail_total), modifier = Modifier.weight(1f), color = OnBackground, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        // String.format uses the device's default locale, so 12.5 shows as "12.50
                        // €" or "12,50 €" depending on the decimal separator.
                        Text("%.2f €".format(total), color = TogezerTeal, fontWeight = FontWeight.Black, fontSize = 20.sp)
                    }
                }
            }

            // Participants
            item {
                Text("PARTICIPANTS", color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 10.sp, fontWeight = FontWeight.Black)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp), color = Color.White.copy(alpha = 0.06f)) {
                        TextField(participantName, { participantName = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Nom") }, singleLine = true, colors = TextFieldDefaults.colors(focusedTextColor = OnBackground, unfocusedTextColor = OnBackground, focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, cursorColor = TogezerViolet, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                    }
                    // Blank names are ignored, and the stored name is trimmed, so "  abc " becomes
                    // "abc". Duplicates are not checked, so the same name added twice counts twice
                    // in the participant count and lowers everyone's share.
                    IconButton(onClick = {
                        if (participantName.isNotBlank()) {
                            participants = participants + participantName.trim()
                            participantName = ""
                        }
                    }) { Text("+") }
                }
            }

            if (participants.isNotEmpty()) {
                // NameRow receives the participant list and the single average computed above. No
                // per-item assignment is passed to it.
                val ligne = NameRow(participants, average)
                items(participants.size) { i -> ligne(this, i) }
            }

            item { Spacer(modifier = Modifier.height(24.dp)) }
        }
    }
}

/** Un article de la note : son nom et son montant. */
@Composable
internal fun BillItemContent(item: BillItem) {
    // The name takes all the width left by weight(1f), which pushes the amount to the right edge.
    // The amount uses two decimals in the default locale.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(item.name, modifier = Modifier.weight(1f), color = OnBackground)
        Text("%.2f €".format(item.amount), color = OnBackground)
    }
}

/** Un participant : son initiale, son nom et sa part. */
@Composable
internal fun NameContent(name: String, perPerson: Double) {
    // SpaceBetween puts the avatar and name on the left and the share on the right edge.
    Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(32.dp).background(TogezerViolet.copy(alpha = 0.15f), CircleShape), contentAlignment = Alignment.Center) {
                // take(1) on an empty name gives an empty string instead of throwing, so the
                // circle is simply empty. Names added through the screen are never blank, but
                // initialParticipants are not checked.
                Text(name.take(1).uppercase(), color = TogezerViolet, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.width(10.dp))
            Text(name, color = OnBackground, fontWeight = FontWeight.Bold)
        }
        // perPerson is shown rounded to two decimals. For example, 10.0 split among 3 shows 3.33
        // each, and the displayed shares add up to 9.99, one cent below the total.
        Text("%.2f €".format(perPerson), color = TogezerTeal, fontWeight = FontWeight.Black)
    }
}
