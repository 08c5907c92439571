/*
 * Gets an invitation or referral code from the ML Kit code scanner or from a text field, then
 * passes the trimmed code to onScanned before calling onDismiss. The scanner opens once when the
 * screen enters composition and again each time the user asks for it. A failed scan, an empty read
 * or an exception while launching sets one error-message state, which the layout shows under the
 * scan button; a cancelled scan changes nothing. The file also holds a fixed list of delivery
 * services, each with a name, an emoji icon and a web address.
 */
package fr.fendaro.togezer.features.extra

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerViolet

// QR Scanner, Delivery

// ── QR Scanner (Google Code Scanner Play Services + saisie manuelle) ──

@Composable
fun QRScannerScreen(onDismiss: () -> Unit, onScanned: (String) -> Unit = {}) {
    // The context is read during composition so that launchScan, called later from the effect and
    // from clicks, can build the scanner client with it.
    val context = LocalContext.current
    // remember keeps both states across recompositions; manualCode starts empty, so the validate
    // button starts disabled.
    var manualCode by remember { mutableStateOf("") }
    var scanError by remember { mutableStateOf<String?>(null) }

    // The local function closes over the context and both states; the scan runs asynchronously, so
    // its result arrives through the Task listeners after launchScan has returned.
    fun launchScan() {
        // Clearing first hides any message from an earlier attempt; if the user then cancels, no
        // message is shown.
        scanError = null
        try {
            // Only QR codes are requested, so other barcode formats are not reported.
            val options = GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build()
            // Success, cancel and failure each get their own listener; the catch below handles
            // exceptions thrown synchronously while building or starting the client, which the
            // failure listener does not receive.
            GmsBarcodeScanning.getClient(context, options)
                .startScan()
                .addOnSuccessListener { barcode ->
                    val raw = barcode.rawValue?.trim().orEmpty()
                    // onScanned runs before onDismiss, so the caller receives the code before the
                    // screen is closed.
                    if (raw.isNotEmpty()) { onScanned(raw); onDismiss() }
                    else scanError = "Code illisible — saisis-le à la main."
                }
                .addOnCanceledListener { /* annulé par l'utilisateur */ }
                .addOnFailureListener { scanError = "Scanner indisponible — saisis le code à la main." }
        } catch (_: Exception) {
            // This uses the same text as the failure listener, so the user sees one message
            // whichever way the scanner fails.
            scanError = "Scanner indisponible — saisis le code à la main."
        }
    }

    // Ouvre le scanner Google à l'arrivée sur l'écran.
    LaunchedEffect(Unit) { launchScan() }

    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Fermer", tint = OnBackground) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground)
            )
        }
    ) { p ->
        Column(
            modifier = Modifier.fillMaxSize().padding(p).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(20.dp))
            Text("Scanne un code de parrainage ou d'invitation",
                color = OnSurfaceMuted, fontSize = 14.sp)
            // (Re)lance le scanner Google (UI plein écran gérée par Play Services).
            Button(
                onClick = { launchScan() },
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("QRScannerScreen.btn.scan"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet)
            ) { Text("Ouvrir le scanner") }
            // A delegated var cannot be smart-cast, which is why the non-null assertion follows
            // the null check.
            if (scanError != null) {
                Text(scanError!!, color = TogezerGold, fontSize = 13.sp)
            }

            Text("ou", color = OnSurfaceMuted.copy(alpha = 0.6f), fontSize = 12.sp)
            // manualCode is stored untrimmed on each keystroke; trimming happens only when the
            // code is submitted.
            TextField(
                value = manualCode, onValueChange = { manualCode = it },
                modifier = Modifier.fillMaxWidth().testTag("QRScannerScreen.field.manualCode"),
                placeholder = { Text("Saisir le code") },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = androidx.compose.ui.graphics.Color.White,
                    unfocusedTextColor = androidx.compose.ui.graphics.Color.White,
                    focusedContainerColor = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.06f),
                    unfocusedContainerColor = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.06f)
                )
            )
            // The enabled flag and the onClick check both use isNotBlank, so a whitespace-only
            // entry can neither enable nor submit the button; "  AB " is sent as "AB".
            Button(
                onClick = { if (manualCode.isNotBlank()) { onScanned(manualCode.trim()); onDismiss() } },
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("QRScannerScreen.btn.validate"),
                enabled = manualCode.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet)
            ) { Text("Valider le code") }
        }
    }
}

// ── Delivery (Uber Eats / Deliveroo / Just Eat) ────

data class DeliveryService(val name: String, val icon: String, val url: String)

/**
 * A fixed top-level list kept in declaration order; each entry's url is an https address.
 */
val DELIVERY_SERVICES = listOf(
    DeliveryService("Uber Eats", "🍔", "https://www.ubereats.com"),
    DeliveryService("Deliveroo", "🛵", "https://deliveroo.fr"),
    DeliveryService("Just Eat", "🍕", "https://www.justeat.fr")
)
