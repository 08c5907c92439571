/*
 * Searches events by free text and city and shows the results in one scrolling list: Eventbrite
 * results as cards, then Shotgun results under their own header. Pressing the search button or a
 * topic chip runs `search()`, which shows the spinner, fetches Eventbrite JSON on the IO
 * dispatcher, maps it to `EBEvent` values, then awaits `searchShotgun` before clearing `loading`.
 * All state lives in remembered Compose state, and the body picks one of three views: an empty
 * prompt, the spinner or the result list. Eventbrite cards open their URL through the URI handler,
 * and the Shotgun rows receive the `choisi` holder that a `LaunchedEffect` watches to open a URL.
 */
package fr.fendaro.togezer.features.experiences

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import fr.fendaro.togezer.data.api.TogezerBackendConfig
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val BACKEND = TogezerBackendConfig.BASE_URL
private val accent = TogezerMint
/**
 * Shared formatter for card dates: day number without zero padding, then the French abbreviated
 * month name.
 */
internal val dateFmt = SimpleDateFormat("d MMM", Locale.FRANCE)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventbriteScreen(onDismiss: () -> Unit) {
    // The scope is tied to this composition, so leaving the screen cancels a running search; that
    // is why the cancellation catch below rethrows.
    val scope = rememberCoroutineScope()
    // Despite its name this is the `UriHandler`, used only for `openUri` on event links.
    val context = LocalUriHandler.current
    var query by remember { mutableStateOf("") }
    // The city starts filled in, so a search needs only a query.
    var city by remember { mutableStateOf("lyon") }
    // Replaced as a whole on each search; if the Eventbrite call or parsing throws, the assignment
    // is skipped and the previous list stays.
    var events by remember { mutableStateOf<List<EBEvent>>(emptyList()) }
    // Nothing in this screen sets it back to false, so once expanded the list shows every
    // Eventbrite result, including those of later searches.
    var showAll by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // Les soirées Shotgun de la même recherche, montrées sous celles d'Eventbrite ; en toucher une l'ouvre.
    var shotgun by remember { mutableStateOf<List<ShotgunEvent>>(emptyList()) }
    // A string resource id from `shotgunEchec` when the last Shotgun search failed; it is null
    // when that search succeeded or none has run yet.
    var shotgunErreur by remember { mutableStateOf<Int?>(null) }
    // Kept as the `MutableState` object rather than a delegated var, so the holder itself can be
    // passed to `ShotgunItemContent`.
    val choisi = remember { mutableStateOf<ShotgunEvent?>(null) }
    // When an event is stored here, its URL is opened if it has one and the holder is set back to
    // null; that reset makes the same event choosable again, and the effect run it triggers does
    // nothing.
    LaunchedEffect(choisi.value) { choisi.value?.let { ev -> ev.url?.let(context::openUri); choisi.value = null } }

    // Runs the two sources one after the other: Shotgun is queried only after the Eventbrite step
    // ends, successfully or not, and `loading` stays true across both.
    fun search() {
        scope.launch {
            loading = true
            try {
                // `query` and `city` are read here, after the chip handlers have already assigned
                // the new query, so a chip search uses the chip's text.
                val r = withContext(Dispatchers.IO) {
                    // searchEventbrite sends the API key and the session, and reads on the IO
                    // dispatcher; an error status throws there, so that case also ends in the
                    // silent catch.
                    searchEventbrite(mutableStateOf(query), mutableStateOf(city))
                }
                // `optJSONArray` gives null when `events` is missing or not an array, and the list
                // then becomes empty.
                val evtsJson = r.optJSONArray("events")
                events = evtsJson?.let { arr ->
                    (0 until arr.length()).map { i ->
                        val e = arr.getJSONObject(i)
                        // Venue and ticket data are optional objects; when absent, the venue
                        // fields and `minPrice` are null and `isSoldOut` is false.
                        val venue = e.optJSONObject("venue")
                        val ta = e.optJSONObject("ticketAvailability")
                        // `optString` without a fallback yields an empty string for missing keys,
                        // whereas `startDate` and `logo` fall back to null, and a blank logo also
                        // becomes null so the placeholder tile is drawn.
                        EBEvent(
                            id = e.optString("id"),
                            name = e.optString("name"),
                            description = e.optString("description"),
                            url = e.optString("url"),
                            startDate = e.optString("startDate", null),
                            logo = e.optString("logo", null)?.takeIf { it.isNotBlank() },
                            isFree = e.optBoolean("isFree"),
                            venueName = venue?.optString("name"),
                            venueCity = venue?.optString("city"),
                            minPrice = ta?.optString("minPrice"),
                            isSoldOut = ta?.optBoolean("isSoldOut") ?: false,
                        )
                    }
                } ?: emptyList()
            } catch (e: CancellationException) {
                // Rethrown so the coroutine really stops; without this the generic catch below
                // would absorb the cancellation and go on to the Shotgun call.
                throw e
            } catch (e: Exception) {}
            // A Shotgun failure keeps the previous Shotgun list and only sets the error; a success
            // clears any earlier error.
            searchShotgun(query, city).onSuccess { shotgun = it; shotgunErreur = null }.onFailure { shotgunErreur = shotgunEchec(it) }
            // Reached only when the coroutine was not cancelled.
            loading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Eventbrite", fontWeight = FontWeight.Bold, color = accent, fontSize = 16.sp) },
                navigationIcon = { IconButton(onDismiss) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark),
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).background(BackgroundDark).padding(16.dp),
        ) {
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Concert, festival, expo...", color = OnSurfaceMuted.copy(0.4f), fontSize = 13.sp) },
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = accent, unfocusedBorderColor = Color.White.copy(0.1f)),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = city, onValueChange = { city = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Ville", color = OnSurfaceMuted.copy(0.4f), fontSize = 13.sp) },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = accent, unfocusedBorderColor = Color.White.copy(0.1f)),
                    singleLine = true,
                )
                // Disabled while a search runs, and the emoji switches to show the busy state; the
                // chips below have no such guard.
                Button(
                    onClick = { search() }, enabled = !loading,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                ) { Text(if (loading) "⏳" else "🔍", fontSize = 16.sp) }
            }
            Spacer(Modifier.height(16.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each chip overwrites the query field with its label and searches right away with
                // the current city.
                listOf("Concert", "Festival", "Sport", "Art", "Food").forEach { t ->
                    Surface(
                        modifier = Modifier.clickable { query = t; search() },
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White.copy(0.06f),
                    ) { Text(t, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = OnSurfaceMuted.copy(0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Shown only when there are more than five Eventbrite results and the list is
            // collapsed; with 8 results the list shows 5 cards and this button, and a tap reveals
            // all 8.
            if (events.size > 5 && !showAll) {
                Button(onClick = { showAll = true }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = TogezerGold.copy(0.1f))) {
                    Text("Voir tout", color = TogezerGold.copy(0.8f), fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
            }

            // The prompt appears only when no search has yielded anything to show; a Shotgun error
            // alone still opens the list so its message is visible.
            if (events.isEmpty() && shotgun.isEmpty() && shotgunErreur == null && !loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("🎟️", fontSize = 48.sp)
                        Spacer(Modifier.height(8.dp))
                        Text("Recherche des événements sur Eventbrite", color = OnSurfaceMuted.copy(0.5f), fontWeight = FontWeight.Bold)
                    }
                }
            } else if (loading) {
                // The spinner replaces the whole list while a search runs, so old results are
                // hidden until both sources have answered.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Collapsed mode keeps the first five in backend order.
                    items(if (showAll) events else events.take(5)) { ev ->
                        Surface(
                            Modifier.fillMaxWidth().clickable { context.openUri(ev.url) },
                            shape = RoundedCornerShape(12.dp),
                            color = Color.White.copy(0.04f), border = BorderStroke(1.dp, Color.White.copy(0.06f)),
                        ) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                                // Logo
                                if (ev.logo != null) {
                                    // Remote logo, cropped into the same 64 dp rounded tile as the
                                    // fallback so the text column lines up either way.
                                    AsyncImage(model = ev.logo, null, contentScale = ContentScale.Crop,
                                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)))
                                } else {
                                    Box(Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(accent.copy(0.1f)), contentAlignment = Alignment.Center) {
                                        Text("🎟️", fontSize = 24.sp)
                                    }
                                }
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(ev.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 2)
                                    if (ev.description.isNotBlank()) {
                                        // HTML tags and `&nbsp;` are stripped for a plain two-line
                                        // preview. For example, "<p>Jazz&nbsp;live</p>" becomes
                                        // "Jazz live".
                                        Text(ev.description.replace(Regex("<[^>]*>"), "").replace("&nbsp;", " "), color = OnSurfaceMuted.copy(0.4f), fontSize = 11.sp, maxLines = 2)
                                    }
                                    Spacer(Modifier.height(4.dp))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Builds a line such as "Lyon · Salle X"; when the venue
                                        // name equals the city, only the city is shown, and with
                                        // no city the line starts at the separator.
                                        if (ev.venueCity != null) {
                                            Text(ev.venueCity, color = OnSurfaceMuted.copy(0.4f), fontSize = 10.sp)
                                        }
                                        if (ev.venueName != null && ev.venueName != ev.venueCity) {
                                            Text(" · ${ev.venueName}", color = OnSurfaceMuted.copy(0.4f), fontSize = 10.sp)
                                        }
                                    }
                                    Spacer(Modifier.height(4.dp))
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        if (ev.startDate != null) {
                                            Icon(Icons.Default.CalendarMonth, null, tint = accent.copy(0.5f), modifier = Modifier.size(12.dp))
                                            // `parse(String)` reads only the leading `yyyy-MM-dd`
                                            // and ignores trailing text, so a timestamp with a
                                            // time part still shows as day and month.
                                            Text(
                                                try {
                                                    // If parsing or formatting throws, the raw `startDate`
                                                    // string from the backend is shown instead.
                                                    dateFmt.format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ev.startDate)!!)
                                                } catch (e: Exception) { ev.startDate },
                                                color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                            )
                                        }
                                        // Free events show "Gratuit" in green; otherwise the
                                        // `minPrice` text as sent, or "Paid" when no ticket object
                                        // came back.
                                        Text(
                                            if (ev.isFree) "Gratuit" else (ev.minPrice ?: "Paid"),
                                            color = if (ev.isFree) Color(0xFF4CAF50) else TogezerGold, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                        )
                                        // Shown next to the price rather than replacing it.
                                        if (ev.isSoldOut) { Text("Sold out", color = Color(0xFFFF6B9D), fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                                    }
                                }
                            }
                        }
                    }
                    // The Shotgun header is always added in the list view, even when that list is
                    // empty.
                    item { Text("Shotgun", color = accent, fontWeight = FontWeight.Bold, fontSize = 14.sp) }
                    // The error text is added under the header in place of rows from a failed
                    // search; rows kept from an earlier search still follow.
                    shotgunErreur?.let { item { Text(stringResource(it), color = OnSurfaceMuted.copy(0.5f), fontSize = 12.sp) } }
                    // Row content is built from the current Shotgun list and the `choisi` holder
                    // that the `LaunchedEffect` above watches.
                    val soiree = ShotgunItemContent(shotgun, choisi)
                    // Rows are added by index, with keys built from each event's `id` and a
                    // content type derived from the same list.
                    items(shotgun.size, key = ShotgunItemsKey({ it.id }, shotgun), contentType = ShotgunItemsContentType(ShotgunItemsNullKey, shotgun)) { i -> soiree(this, i) }
                }
            }
        }
    }
}
