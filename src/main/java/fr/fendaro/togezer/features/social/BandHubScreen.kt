/*
 * Renders one band's hub from three JSON lists fetched from the backend (events, games and money
 * pools), each with a form to add an item, plus a paid-access setting. Loading and every write go
 * through helpers that receive the screen's MutableState objects and a coroutine scope, so they
 * can replace a list or close a form themselves. All calls return a Result. Failures are logged
 * under the "BandHub" tag with the path and otherwise ignored, so a list that fails to load keeps
 * its previous content.
 */
package fr.fendaro.togezer.features.social

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.features.games.GameCatalog
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerNight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Logs a failed band-hub call with its path; the result is handed back unchanged. */
fun tracer(path: String, result: Result<JSONObject>): Result<JSONObject> {
    // Only the exception message is logged, at warning level. Success passes through silently, and
    // returning the same Result lets callers chain onSuccess after it.
    result.onFailure { Log.w("BandHub", "$path : ${it.message}") }
    return result
}

/** POST on the backend, failures logged by [tracer]. */
suspend fun postJson(path: String, body: JSONObject = JSONObject()): Result<JSONObject> =
    tracer(path, TogezerApi.post(path, body))

/**
 * A null array gives an empty list, so a successful reply missing the key clears the list rather
 * than leaving old entries.
 */
private fun JSONArray?.objets(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

private fun chargerListe(scope: CoroutineScope, path: String, cle: String, cible: MutableState<List<JSONObject>>) {
    // Each call launches its own coroutine and returns at once. On failure, the target state is
    // left unchanged.
    scope.launch { tracer(path, TogezerApi.get(path)).onSuccess { cible.value = it.optJSONArray(cle).objets() } }
}

/**
 * The path embeds the band id as given. For example, band "b42" reads "/api/bands/b42/events" and
 * takes the "events" array of the reply.
 */
fun loadBandEvents(scope: CoroutineScope, bandId: String, events: MutableState<List<JSONObject>>) =
    chargerListe(scope, "/api/bands/$bandId/events", "events", events)

fun loadBandGames(scope: CoroutineScope, bandId: String, games: MutableState<List<JSONObject>>) =
    chargerListe(scope, "/api/bands/$bandId/games", "games", games)

fun loadBandPools(scope: CoroutineScope, bandId: String, pools: MutableState<List<JSONObject>>) =
    chargerListe(scope, "/api/bands/$bandId/pools", "pools", pools)

/** The band's events (RSVP), games (launch, join), money pools and paid-band setting. */
@Composable
fun BandHubScreen(bandId: String, bandName: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Plain MutableState objects are kept instead of delegated properties, because the helper
    // functions take the state holders themselves and write to them.
    val events = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val games = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val pools = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val showCreateEvent = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf("") }
    val showLaunch = remember { mutableStateOf(false) }
    // first() throws on an empty catalog, so the catalog must hold at least one game.
    val gameType = remember { mutableStateOf(GameCatalog.all.first().id) }
    val showCreatePool = remember { mutableStateOf(false) }
    val poolTitle = remember { mutableStateOf("") }
    val target = remember { mutableStateOf("") }
    val premium = remember { mutableStateOf(false) }
    val price = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // Restarts when bandId changes. The three loads run in parallel in the screen's scope, so this
    // block returns before any reply arrives.
    LaunchedEffect(bandId) {
        loadBandEvents(scope, bandId, events); loadBandGames(scope, bandId, games); loadBandPools(scope, bandId, pools)
    }

    Column(Modifier.fillMaxSize().background(TogezerNight).verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Fermer", tint = Color.White) }
            Text("🏠 $bandName", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }

        // Each section's "＋" only toggles the visibility of its form. Nothing is sent until the
        // form's button is pressed.
        Titre("📅 Événements") { showCreateEvent.value = !showCreateEvent.value }
        if (showCreateEvent.value) {
            OutlinedTextField(title.value, { title.value = it }, label = { Text("Titre") }, modifier = Modifier.fillMaxWidth().testTag("BandHub.champ.titre"))
            OutlinedTextField(desc.value, { desc.value = it }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth())
            Button(onClick = { scope.launch { createBandEvent(bandId, title, desc, showCreateEvent, scope, events) } },
                enabled = title.value.isNotBlank(), modifier = Modifier.testTag("BandHub.btn.creerEvenement")) { Text("Créer l'événement") }
        }
        // The going count is the length of the event's "membres" array, or 0 when the key is
        // absent.
        events.value.forEach { ev ->
            Ligne("${ev.optString("emoji")} ${ev.optString("title")}", "${ev.optJSONArray("membres")?.length() ?: 0} y vont", "J'y vais") {
                scope.launch { rsvpBandEvent(bandId, ev, scope, events) }
            }
        }

        Titre("🎲 Jeux") { showLaunch.value = !showLaunch.value }
        if (showLaunch.value) {
            Row(Modifier.fillMaxWidth()) {
                // Only the first three catalog games are offered as chips, although the default
                // selection and the name lookup below use the whole catalog.
                GameCatalog.all.take(3).forEach { g ->
                    FilterChip(gameType.value == g.id, { gameType.value = g.id }, label = { Text("${g.emoji} ${g.name}") }, modifier = Modifier.padding(end = 4.dp))
                }
            }
            Button(onClick = { scope.launch { createBandGame(bandId, gameType, showLaunch, scope, games) } },
                modifier = Modifier.testTag("BandHub.btn.lancerJeu")) { Text("Lancer la partie") }
        }
        // A game type missing from the catalog is shown by its raw id instead of its emoji and
        // name.
        games.value.forEach { g ->
            val nom = GameCatalog.all.firstOrNull { it.id == g.optString("gameType") }?.let { "${it.emoji} ${it.name}" } ?: g.optString("gameType")
            // optInt gives 0 for a missing "maxPlayers", so such a game reads "2/0 joueurs".
            Ligne(nom, "${g.optJSONArray("players")?.length() ?: 0}/${g.optInt("maxPlayers")} joueurs", "Rejoindre") {
                scope.launch { joinBandGame(bandId, g, scope, games) }
            }
        }

        Titre("💰 Cagnottes") { showCreatePool.value = !showCreatePool.value }
        if (showCreatePool.value) {
            OutlinedTextField(poolTitle.value, { poolTitle.value = it }, label = { Text("Pour quoi ?") }, modifier = Modifier.fillMaxWidth().testTag("BandHub.champ.cagnotte"))
            // The target is kept as the raw typed text and handed to the pool helper as a state.
            OutlinedTextField(target.value, { target.value = it }, label = { Text("Objectif (€)") }, modifier = Modifier.fillMaxWidth().testTag("BandHub.champ.objectif"))
            Button(onClick = { scope.launch { createBandPool(bandId, poolTitle, target, showCreatePool, scope, pools) } },
                enabled = poolTitle.value.isNotBlank(), modifier = Modifier.testTag("BandHub.btn.creerCagnotte")) { Text("Créer la cagnotte") }
        }
        // Amounts are Doubles printed as they are, for example "12.5 / 50.0 €", with 0.0 for a
        // missing field.
        pools.value.forEach { p ->
            Ligne("${p.optString("emoji")} ${p.optString("title")}", "${p.optDouble("collected", 0.0)} / ${p.optDouble("targetAmount", 0.0)} €", null) {}
        }

        Text("⭐ Bande payante", color = TogezerGold, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 20.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Accès par abonnement", color = Color.White, modifier = Modifier.weight(1f))
            Switch(premium.value, { premium.value = it }, modifier = Modifier.testTag("BandHub.switch.payante"))
        }
        // The price field appears only while the switch is on, and its text is kept when the
        // switch is turned off.
        if (premium.value) {
            OutlinedTextField(price.value, { price.value = it }, label = { Text("Prix mensuel (€)") }, modifier = Modifier.fillMaxWidth().testTag("BandHub.champ.prix"))
        }
        // saving is set before the launch, so the button is disabled from the same tap. The label
        // shows "…" while the flag is true.
        Button(onClick = { saving.value = true; scope.launch { saveBandMonetization(bandId, premium, price, saving) } },
            enabled = !saving.value, modifier = Modifier.testTag("BandHub.btn.monetiser")) { Text(if (saving.value) "…" else "Enregistrer") }
    }
}

@Composable
private fun Titre(texte: String, onAjouter: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(texte, color = TogezerGold, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The tag embeds the section text, emoji included, for example "BandHub.btn.ajouter.🎲
        // Jeux".
        TextButton(onClick = onAjouter, modifier = Modifier.testTag("BandHub.btn.ajouter.$texte")) { Text("＋") }
    }
}

@Composable
private fun Ligne(titre: String, detail: String, action: String?, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(titre, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
        // A null action shows no button, which is how the pools section shows read-only rows whose
        // empty handler never runs.
        if (action != null) TextButton(onClick = onAction) { Text(action) }
    }
}
