/*
 * Lets the user share their live position through a link after choosing a duration. Two shared
 * singletons work together: LocationSharingStore holds the session, the sharing flag and any
 * error, while LocationManager supplies positions and tracking. On entry both are initialised and
 * the store is given the current account's identity. While a session exists the screen shows its
 * link with copy and stop actions; otherwise it shows the duration chips and a Share button that
 * needs a known position. Starting or stopping a share switches continuous tracking through the
 * isSharing flag.
 */
package fr.fendaro.togezer.features.location

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerCyan
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Partager ma position en direct par un lien, pour 1 h, 2 h ou jusqu'à l'arrêt. La position vient
 * de LocationManager (demande la permission si besoin) ; la session, de LocationSharingStore.
 */
@Composable
fun LocationShareScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = LocationSharingStore.shared
    val manager = LocationManager.shared
    LaunchedEffect(Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        store.init(context, user?.uid ?: "", user?.displayName ?: "")
        // init acts only once: the account signed in now signs the next session.
        store.updateIdentity(user?.uid ?: "", user?.displayName ?: "")
        manager.init(context)
    }
    val session by store.activeSession.collectAsState()
    val partage by store.isSharing.collectAsState()
    // Pendant un partage, le suivi continu publie chaque nouvelle position dans la session ; à l'arrêt,
    // les mises à jour ordinaires reprennent.
    LaunchedEffect(partage) {
        // Runs on entry and each time the flag flips. The isTracking check means that opening the
        // screen with no share in progress changes neither tracking nor accuracy.
        if (partage) manager.startTracking()
        else if (manager.isTracking.value) { manager.stopTracking(); manager.setNormalAccuracy() }
    }
    val position by manager.location.collectAsState()
    val erreur by store.error.collectAsState()
    var duree by remember { mutableStateOf(ShareDuration.ONE_HOUR) }
    // Only an English system language switches the labels; every other language gets the French
    // text.
    val isEN = Locale.getDefault().language == "en"
    // The permission result is forwarded to LocationManager.onPermissionsResult.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { manager.onPermissionsResult(it) }

    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { ComposableSingletonsLocationShareScreenKt.shareMyPositionTitle() }
            IconButton(onClick = onDismiss, content = ComposableSingletonsLocationShareScreenKt.closeIcon)
        }
        // Copying the delegated state into a local value allows the smart cast to a non-null
        // session below.
        val active = session
        if (active != null) {
            Text(active.shareLinkHttps, color = Color.White)
            // Puts the HTTPS link on the clipboard as plain text with the label "togezer".
            OutlinedButton(onClick = {
                val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clip.setPrimaryClip(ClipData.newPlainText("togezer", active.shareLinkHttps))
            }, content = ComposableSingletonsLocationShareScreenKt.copyLinkButtonContent)
            // Only the store is told to stop. Tracking ends through the effect above once
            // isSharing turns false.
            Button(onClick = { store.stopSharing() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6B6B)),
                content = ComposableSingletonsLocationShareScreenKt.stopSharingButtonContent)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ShareDuration.entries.forEach { d ->
                    FilterChip(selected = duree == d, onClick = { duree = d }, label = { Text(if (isEN) d.labelEN else d.label) })
                }
            }
            // The local copy allows the null check. Until a position arrives, the Share button
            // stays disabled and a button offers to request fine location permission.
            val ici = position
            if (ici == null) {
                Text(if (isEN) "Waiting for your position…" else "En attente de ta position…", color = OnSurfaceMuted)
                TextButton(onClick = { launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION) }) {
                    Text(if (isEN) "Allow location" else "Autoriser la localisation", color = TogezerCyan)
                }
            }
            Button(
                enabled = ici != null,
                onClick = { ici?.let { scope.launch { store.startSharing(it.latitude, it.longitude, LocationSharingStore.Duration.entries[duree.ordinal]) } } },
                colors = ButtonDefaults.buttonColors(containerColor = TogezerCyan),
            ) { Text(if (isEN) "Share" else "Partager", color = Color.Black) }
        }
        // A store error is shown below both branches, whether or not a session is active.
        erreur?.let { Text(it, color = Color(0xFFFF6B6B)) }
    }
}
