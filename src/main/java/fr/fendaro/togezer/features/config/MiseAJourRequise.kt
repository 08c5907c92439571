/*
 * Supports a forced-update screen. VersionMinimale exposes the minimum Android version stored in
 * Firestore as a live flow and records the installed version name. EcranMiseAJourRequise is a
 * full-screen page that shows the required version and offers a single update button. The button
 * goes through the store links from LiensStore and opens the first one that some app can handle.
 */
package fr.fendaro.togezer.features.config

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Version minimale exigée de l'app Android, lue en direct dans Firestore
 * (`config/app`, champ `versionMinimaleAndroid`), et version installée (celle du paquet).
 */
object VersionMinimale {

    /** Version installée ; vide tant que [flux] n'a pas été appelé (vide ne force jamais rien). */
    var versionInstallee: String = ""
        /**
         * Only flux writes this value, and only while it is still empty.
         */
        private set

    /**
     * Caches the flow built on the first call.
     */
    private var flux: Flow<String?>? = null

    fun flux(context: Context): Flow<String?> {
        // Read from the package manager only while empty. A null versionName becomes "", so the
        // value stays empty and is read again on the next call.
        if (versionInstallee.isEmpty()) {
            versionInstallee = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }
        // Later calls return the same Flow instance, but callbackFlow is cold. Every collector
        // therefore registers its own snapshot listener on config/app, and awaitClose removes it
        // when that collection is cancelled.
        return flux ?: callbackFlow {
            val reg = FirebaseFirestore.getInstance().collection("config").document("app")
                .addSnapshotListener { snap, _ -> trySend(snap?.getString("versionMinimaleAndroid")) }
            awaitClose { reg.remove() }
        }.also { flux = it }
    }
}

/** Écran bloquant : cette version de l'app est trop ancienne, seule la mise à jour est proposée. */
@Composable
fun EcranMiseAJourRequise(versionRequise: String) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().background(BackgroundDark).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("⬆️", fontSize = 56.sp)
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.maj_requise_titre), color = OnBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.maj_requise_corps), color = OnSurfaceMuted, fontSize = 15.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // The required version is shown as it was received, below the explanation.
        Text(versionRequise, color = OnSurfaceMuted, fontSize = 13.sp)
        Spacer(Modifier.height(32.dp))
        Button(
            onClick = { ouvrirStore(context) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TogezerMint, contentColor = Color.Black),
            content = `ComposableSingletons$MiseAJourRequiseKt`.mettreAJourLabel,
        )
    }
}

/** Ouvre la première destination de [LiensStore] qu'une app du téléphone sait afficher. */
private fun ouvrirStore(context: Context) {
    // Each destination is tried in turn. ActivityNotFoundException moves on to the next one,
    // success returns at once, and if none can be opened nothing happens.
    for (uri in LiensStore.destinations(context)) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        } catch (_: ActivityNotFoundException) {
        }
    }
}
