/*
 * Two Compose screens, each gated by a feature flag from FeatureFlagsService, show either a
 * "coming soon" placeholder or their real content. Both read the "language" value from the
 * "togezer" shared preferences to choose English or French labels. The NFC screen looks up the
 * device's default NFC adapter and shows the invite URL built from the band id, with a button that
 * only flips local state to display a "hold a tag near your phone" prompt. The passport screen
 * reads the signed-in user's documents from the Firestore collections users and socialProfiles
 * once, flattens them into a string-keyed stats map, then draws a card with tier, event counts and
 * three percentage bars.
 */
package fr.fendaro.togezer.features.ai

import android.content.Context
import android.nfc.NfcAdapter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.user.NomAffiche
import fr.fendaro.togezer.features.config.FeatureFlag
import fr.fendaro.togezer.features.config.FeatureFlagsService
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

// ------------------------------------------------------------------------
// Tag NFC de bande, derrière le flag NFC_TAG.
//
// Le tag porte l'URL d'invitation de la bande ; quiconque le scanne est
// invité à rejoindre la bande.
// ========================
@Composable
fun BandNFCTagScreen(bandId: String, bandName: String, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // English is chosen only when the stored value is exactly "en"; a missing key falls back to
    // "fr", so any other value, or none, gives French labels.
    val isEn = context.getSharedPreferences("togezer", Context.MODE_PRIVATE).getString("language", "fr") == "en"
    // The service is kept across recompositions, but the flag itself is checked again on every
    // recomposition.
    val featureFlagService = remember { FeatureFlagsService(context) }

    // With the flag off, the placeholder is drawn and the function returns before any of the NFC
    // state below is remembered.
    if (!featureFlagService.isEnabled(FeatureFlag.NFC_TAG)) {
        Column(Modifier.fillMaxSize().background(TogezerNight), Arrangement.Center, Alignment.CenterHorizontally) {
            Text("📱", fontSize = 56.sp); Spacer(Modifier.height(12.dp))
            Text(if (isEn) "Coming soon..." else "Bientôt disponible...", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(if (isEn) "Tap a tag to join a crew" else "Scanne un tag pour rejoindre une bande", color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp)
        }
        return
    }

    // Post-flag : état de l'écriture NFC.
    val nfcAdapter = remember { NfcAdapter.getDefaultAdapter(context) }
    // The adapter is null on devices without NFC hardware, which is how support is detected here;
    // this state is set once from that check.
    var isSupported by remember { mutableStateOf(nfcAdapter != null) }
    // isWriting only controls whether the gold "hold a tag" panel is visible; the button below
    // sets it to true and nothing in this screen resets it.
    var isWriting by remember { mutableStateOf(false) }
    var writeSuccess by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The band id is appended to a fixed base path, so the shown URL changes with each band while
    // the base stays the same.
    val tagUrl = "https://app.example/band/$bandId"

    Column(
        modifier = Modifier.fillMaxSize().background(TogezerNight).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        TextButton(onClick = onBack) { Text("← ${if (isEn) "Back" else "Retour"}", color = Color.White.copy(alpha = 0.5f)) }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("📱", fontSize = 56.sp)
            Text(if (isEn) "NFC Band Tag" else "Tag NFC de Bande", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text(bandName, color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
        }
        Spacer(Modifier.height(24.dp))

        // A device without an adapter gets only the red notice, and the tag content and write
        // button are never shown.
        if (!isSupported) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.Red.copy(alpha = 0.08f), border = BorderStroke(1.dp, Color.Red.copy(alpha = 0.2f))) {
                Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("❌", fontSize = 32.sp); Text(if (isEn) "NFC not available on this device" else "NFC non disponible sur cet appareil", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
            }
        } else {
            // Info cible du tag
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = TogezerCyan.copy(alpha = 0.08f), border = BorderStroke(1.dp, TogezerCyan.copy(alpha = 0.2f))) {
                Column(Modifier.padding(16.dp)) {
                    Text(if (isEn) "Tag content" else "Contenu du tag", color = TogezerCyan, fontSize = 14.sp, fontWeight = FontWeight.Black)
                    // Displays the exact URL the tag is meant to carry, so the user can check the
                    // band id before writing.
                    Text(tagUrl, modifier = Modifier.padding(top = 4.dp), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                    Text(
                        if (isEn) "Anyone scanning this tag will be invited to join $bandName" else "Quiconque scannera ce tag sera invité à rejoindre $bandName",
                        modifier = Modifier.padding(top = 8.dp), color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // Pressing the button again while isWriting is already true changes nothing, because
            // the state only ever moves to true.
            Button(onClick = { isWriting = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = TogezerCyan)) {
                Text(if (isEn) "📱 Write NFC Tag" else "📱 Écrire le tag NFC", color = TogezerNight, fontWeight = FontWeight.Black)
            }
            if (isWriting) {
                Spacer(Modifier.height(16.dp))
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = TogezerGold.copy(alpha = 0.08f)) {
                    Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("📡", fontSize = 40.sp); Text(if (isEn) "Hold an NFC tag near your phone..." else "Approche un tag NFC de ton téléphone…", color = TogezerGold, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    }
                }
            }
            // The success line appears only when writeSuccess is true; it is drawn below the
            // prompt panel, so both can be visible at once.
            if (writeSuccess) {
                Spacer(Modifier.height(16.dp))
                Text("✅ ${if (isEn) "Tag written successfully!" else "Tag écrit avec succès !"}", color = TogezerMint, fontSize = 16.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

// ------------------------------------------------------------------------
// Togezer Passport, derrière le flag TOGEZER_PASSPORT.
//
// Carte visuelle style passeport rassemblant les stats du profil,
// calculées à la volée depuis users (isPremium/premiumSource) et
// socialProfiles (stats, fiabilité, générosité, énergie sociale).
// ========================
@Composable
fun TogezerPassportScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val isEn = context.getSharedPreferences("togezer", Context.MODE_PRIVATE).getString("language", "fr") == "en"
    // Same flag pattern as the NFC screen: the stats loading below is set up only once
    // TOGEZER_PASSPORT is enabled.
    val featureFlagService = remember { FeatureFlagsService(context) }

    if (!featureFlagService.isEnabled(FeatureFlag.TOGEZER_PASSPORT)) {
        Column(Modifier.fillMaxSize().background(TogezerNight), Arrangement.Center, Alignment.CenterHorizontally) {
            Text("🛂", fontSize = 56.sp); Spacer(Modifier.height(12.dp))
            Text(if (isEn) "Coming soon..." else "Bientôt disponible...", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(if (isEn) "Your social passport" else "Ton passeport social", color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp)
        }
        return
    }

    // Post-flag : chargement des stats utilisateur (best-effort, erreur ignorée silencieusement)
    var stats by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // Starts true so the spinner shows until the Firestore reads finish or fail.
    var isLoading by remember { mutableStateOf(true) }
    // Keyed on Unit, so the reads run once when the screen enters composition and are not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        // With no signed-in user the effect returns here, before isLoading is set to false.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
        try {
            val db = FirebaseFirestore.getInstance()
            // The two reads run one after the other; if either throws, the catch below leaves
            // stats as the empty map.
            val userDoc = db.collection("users").document(uid).get().await()
            val profileDoc = db.collection("socialProfiles").document(uid).get().await()
            // A missing document yields null data, which becomes an empty map so every lookup
            // below falls back to its default.
            val userData = userDoc.data ?: emptyMap<String, Any?>()
            val profileData = profileDoc.data ?: emptyMap<String, Any?>()
            // A blank display name is replaced by "?", which is also what the card shows when
            // stats stays empty.
            val name = NomAffiche.depuis(userData).ifBlank { "?" }

            // Tier checks premiumSource first: premiumSource "vip" gives "vip" even if isPremium
            // is false; otherwise isPremium true gives "premium", and anything else, including a
            // missing field, gives "standard".
            stats = mapOf(
                "name" to name,
                "tier" to if (userData["premiumSource"] == "vip") "vip" else if (userData["isPremium"] == true) "premium" else "standard",
                "eventsOrganized" to ((profileData["stats"] as? Map<*, *>)?.get("eventsOrganized") ?: 0),
                "eventsAttended" to ((profileData["stats"] as? Map<*, *>)?.get("eventsAttended") ?: 0),
                "reliability" to (profileData["reliability"] ?: 0.0),
                "generosity" to (profileData["generosity"] ?: 0.0),
                "socialEnergy" to (profileData["socialEnergy"] ?: 0.0)
            )
        } catch (e: CancellationException) {
            // kotlinx coroutines uses this same JVM CancellationException type, so rethrowing it
            // keeps cancellation working when the screen leaves composition; the Exception handler
            // below would otherwise swallow it.
            throw e
        } catch (_: Exception) { }
        // Reached after a successful load or a swallowed error, so the card is shown either way,
        // with defaults in the error case.
        isLoading = false
    }

    Column(
        modifier = Modifier.fillMaxSize().background(TogezerNight).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        TextButton(onClick = onBack) { Text("← ${if (isEn) "Back" else "Retour"}", color = Color.White.copy(alpha = 0.5f)) }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🛂", fontSize = 56.sp)
            Text(if (isEn) "Togezer Passport" else "Passeport Togezer", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.height(20.dp))

        if (isLoading) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = TogezerGold) }
        } else {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White.copy(alpha = 0.04f), border = BorderStroke(2.dp, TogezerGold.copy(alpha = 0.3f))) {
                Column(Modifier.padding(20.dp)) {
                    // Name + tier
                    val name = stats["name"] as? String ?: "?"
                    // Defaults match the loader's fallbacks, so an empty stats map still renders
                    // as "?" with tier "standard".
                    val tier = stats["tier"] as? String ?: "standard"
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("🛂", fontSize = 36.sp)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                            // Gold for "vip", mint for "premium", dimmed white for any other tier
                            // string.
                            Text(tier.uppercase(), color = if (tier == "vip") TogezerGold else if (tier == "premium") TogezerMint else Color.White.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                        }
                    }
                    Spacer(Modifier.height(20.dp))

                    // Events
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        // Counts are interpolated as strings, so whatever number type Firestore
                        // returned is shown as is, and a missing count shows 0.
                        for (triple in listOf(Triple("📅", if (isEn) "Organized" else "Organisés", "${stats["eventsOrganized"] ?: 0}"), Triple("🎉", if (isEn) "Attended" else "Participés", "${stats["eventsAttended"] ?: 0}"))) {
                            val (emoji, label, value) = triple
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(emoji, fontSize = 24.sp); Text(value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black); Text(label, color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))

                    // Progress bars
                    for (entry in listOf(Triple("Fiabilité", "Reliability", (stats["reliability"] as? Double) ?: 0.0), Triple("Générosité", "Generosity", (stats["generosity"] as? Double) ?: 0.0), Triple("Énergie sociale", "Social Energy", (stats["socialEnergy"] as? Double) ?: 0.0))) {
                        // Each entry pairs a French and an English label with a ratio read as a
                        // Double; a value that is not a Double becomes 0.0.
                        val (frLabel, enLabel, value) = entry
                        val label = if (isEn) enLabel else frLabel
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Text(label, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(110.dp))
                            // weight(1f) lets the track take the space left between the 110dp
                            // label and the 40dp percentage.
                            Box(Modifier.weight(1f).height(8.dp).background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(4.dp))) {
                                // The fill width is clamped to 0..1: a reliability of 0.73 fills
                                // 73% of the track, and 1.4 fills all of it.
                                Box(Modifier.fillMaxHeight().fillMaxWidth(value.toFloat().coerceIn(0f, 1f)).background(TogezerMint, RoundedCornerShape(4.dp)))
                            }
                            // The label is not clamped and truncates toward zero: 0.736 shows
                            // "73%", 1.4 shows "140%" while the bar stays full.
                            Text("${(value * 100).toInt()}%", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Black, modifier = Modifier.width(40.dp).padding(start = 8.dp))
                        }
                    }
                }
            }
        }
    }
}
