/*
 * Runs a six-step full-screen wizard that builds a ZenPlan trip draft. The user picks a format, a
 * radius or destination, activity filters, one place from search results, invitees and an optional
 * cagnotte. All choices live in remembered Compose state inside ZenPlanFullScreen, and the integer
 * step decides which LazyColumn items are shown. Leaving step 2 with the Next button runs
 * searchPlaces, which posts the choices to the backend and fills the results before step 3 opens.
 * On the last step createZenPlan writes the collected state as a new Firestore trips document and
 * closes the screen on success, while ZenField styles every text input.
 */
package fr.fendaro.togezer.features.zen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps every wizard value in local remembered state, so values survive recomposition but are lost
 * once the composable leaves the composition; onDismiss is called after a successful creation and
 * when going back from the first step.
 */
@Composable
fun ZenPlanFullScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Falls back to an empty string when nobody is signed in, and that value is then stored as
    // both organizer and sole member of the trip.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    val displayName = FirebaseAuth.getInstance().currentUser?.displayName ?: ""

    // Zero-based page index kept within 0..5 by the navigation: back moves only while step > 0,
    // and Next increments only while step < 5.
    var step by remember { mutableStateOf(0) }
    // Labels drawn under the progress bar; their order has to match the branches of the when on
    // step further down.
    val steps = listOf("Format", "Périmètre", "Filtres", "Résultats", "Invités", "Cagnotte")

    // State
    var format by remember { mutableStateOf(ZenFormat.WEEKEND) }
    // Starts at 100, which is one of the slider's snap positions, so the first drag doesn't jump
    // to an unexpected value.
    var radiusKm by remember { mutableStateOf(100f) }
    var placeQuery by remember { mutableStateOf("") }
    // SPA is preselected; using a set makes each chip tap a plain add or remove with no
    // duplicates.
    var filters by remember { mutableStateOf(setOf(ZenFilter.SPA)) }
    var freeFilter by remember { mutableStateOf("") }
    // Filled only by searchPlaces; each entry becomes a selectable card at step 3.
    var places by remember { mutableStateOf<List<ZenResult>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    // Must be non-null for Next to be enabled at step 3; createZenPlan and the budget estimate
    // both read it.
    var selectedPlace by remember { mutableStateOf<ZenResult?>(null) }
    var invitees by remember { mutableStateOf<List<ZenInvitee>>(emptyList()) }
    var inviteName by remember { mutableStateOf("") }
    var showCagnotte by remember { mutableStateOf(false) }
    var cagnotteTitle by remember { mutableStateOf("") }
    var cagnotteTarget by remember { mutableStateOf("") }
    var stripe by remember { mutableStateOf(false) }
    var budgetEstimate by remember { mutableStateOf<String?>(null) }
    var estimating by remember { mutableStateOf(false) }

    // True while the Firestore write runs; it disables Next and swaps its label for a spinner, so
    // a second tap can't start another write.
    var creating by remember { mutableStateOf(false) }

    // ── Search places ────────────────────────────────────────────────────────

    suspend fun searchPlaces() {
        // Clearing places before the request makes step 3 show only the spinner instead of stale
        // results while the call is pending.
        searching = true
        places = emptyList()
        val filterStr = filters.joinToString(",") { it.name.lowercase() }

        // Sends the enum names in lower case, the radius truncated to whole kilometres, trimmed
        // free texts and fixed coordinates rather than the device location; the returned value is
        // consumed through onSuccess and onFailure.
        val result = TogezerApi.post("/zen/search", JSONObject()
            .put("format", format.name.lowercase()).put("periphery", "proximity")
            .put("radiusKm", radiusKm.toInt())
            .put("filters", JSONArray(filters.map { it.name.lowercase() }))
            .put("freeFilter", freeFilter.trim())
            .put("placeQuery", placeQuery.trim())
            .put("userLat", 48.8566).put("userLng", 2.3522))

        // A response without a places array yields an empty list, which leaves step 3 showing the
        // search button again.
        result.onSuccess { json ->
            val parsed = json.optJSONArray("places")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val p = arr.getJSONObject(i)
                    // Null when either geometry or location is missing, in which case the place
                    // gets coordinates 0.0, 0.0.
                    val geo = p.optJSONObject("geometry")?.optJSONObject("location")
                    // A missing name gives "", a missing photoUrl gives null, and rating is
                    // checked with has() because optDouble on an absent key returns NaN. The types
                    // range uses the array length, 0 when absent, so the !! inside runs only when
                    // the array exists; ["spa","hotel"] gives a two-element list.
                    ZenResult(
                        name = p.optString("name"), vicinity = p.optString("vicinity", ""),
                        rating = if (p.has("rating")) p.optDouble("rating") else null,
                        photoUrl = p.optString("photoUrl", null),
                        lat = geo?.optDouble("lat") ?: 0.0,
                        lng = geo?.optDouble("lng") ?: 0.0,
                        types = (0 until (p.optJSONArray("types")?.length() ?: 0)).map { p.optJSONArray("types")!!.getString(it) }
                    )
                }
            } ?: emptyList()
            // Replacing the whole list rather than mutating it is what makes the results
            // LazyColumn recompose.
            places = parsed
        }.onFailure { e -> Toast.makeText(context, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show() }
        // Reached after both outcomes, so the spinner stops whether the search succeeded or a
        // toast reported the failure.
        searching = false
    }

    // ── Create ZenPlan ───────────────────────────────────────────────────────

    suspend fun createZenPlan() {
        creating = true
        val db = FirebaseFirestore.getInstance()
        // Nullable values let the optional cagnotte entry be added afterwards. Without a place,
        // text fields fall back to "" and coordinates to 0.0, and the title uses the format's
        // French label instead, giving "ZenPlan · " plus that label. Only invitees still marked
        // included are saved, with a null uid for names typed by hand, and memberUIDs starts with
        // the organizer alone.
        val tripData = hashMapOf<String, Any?>(
            "title" to "ZenPlan · ${selectedPlace?.name ?: format.labelFR}",
            "format" to format.name.lowercase(), "placeName" to (selectedPlace?.name ?: ""),
            "placeAddress" to (selectedPlace?.vicinity ?: ""),
            "latitude" to (selectedPlace?.lat ?: 0.0),
            "longitude" to (selectedPlace?.lng ?: 0.0),
            "organizerUID" to uid, "organizerName" to displayName, "memberUIDs" to listOf(uid),
            "invitees" to invitees.filter { it.included }.map { mapOf("name" to it.name, "uid" to it.uid) },
            "status" to "draft", "createdAt" to Timestamp.now()
        )
        // The cagnotte key is written only when the switch is on. Text typed in the fields while
        // the switch was off is not saved. A blank title falls back to a default. A target takes a
        // decimal comma ("12,5" gives 12.5); one that doesn't parse becomes 0.0.
        if (showCagnotte) {
            tripData["cagnotte"] = mapOf(
                "title" to cagnotteTitle.ifBlank { "Cagnotte ZenPlan" },
                "targetAmount" to (cagnotteTarget.replace(',', '.').toDoubleOrNull() ?: 0.0),
                "stripe" to stripe
            )
        }
        // await suspends until Firestore reports the add as finished or failed, so the code after
        // the try runs only after a successful write.
        try {
            db.collection("trips").add(tripData).await()
        } catch (e: kotlinx.coroutines.CancellationException) {
            creating = false
            throw e
        } catch (e: Exception) {
            // Any other failure leaves the screen open with everything entered, so the user can
            // tap Create again.
            creating = false
            Toast.makeText(context, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
            return
        }
        // On success the order is toast, reset the flag, then close the screen through onDismiss.
        Toast.makeText(context, "\uD83C\uDF43 ZenPlan créé !", Toast.LENGTH_SHORT).show()
        creating = false
        onDismiss()
    }

    // The top bar's back arrow steps back one page or closes the screen from step 0, and its
    // counter shows step + 1 out of 6.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle() },
                navigationIcon = {
                    IconButton(onClick = { if (step > 0) step-- else onDismiss() }) { BackIcon() }
                },
                actions = {
                    Text("${step + 1}/6", color = OnSurfaceMuted, fontSize = 12.sp,
                        modifier = Modifier.padding(end = 16.dp))
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BackgroundDark, titleContentColor = OnBackground
                )
            )
        },
        containerColor = BackgroundDark
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Step progress bar
            LinearProgressIndicator(
                progress = { (step + 1) / 6f },
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                color = TogezerMint,
                trackColor = Color.White.copy(alpha = 0.08f)
            )
            // Together with the progress bar above, which fills (step + 1) / 6, half at step 2,
            // this row shows every step label; labels up to the current step are mint and the
            // current one is bold.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                steps.forEachIndexed { i, label ->
                    Text(label, color = if (i <= step) TogezerMint else OnSurfaceMuted.copy(0.3f),
                        fontSize = 9.sp, fontWeight = if (i == step) FontWeight.Bold else FontWeight.Normal)
                }
            }

            // weight(1f) gives the step content the remaining height, keeping the navigation row
            // pinned at the bottom.
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each branch emits the items for one page; an index outside 0..5 would leave the
                // list empty.
                when (step) {
                    // ── Step 0: Format ──
                    0 -> {
                        item { StepTitle(0) }
                        // formatItem receives the current format to mark the selected entry, and
                        // its callback replaces it.
                        items(ZenFormat.entries.toList()) { fmt ->
                            formatItem(fmt, format) { format = it }
                        }
                    }
                    // ── Step 1: Périmètre ──
                    1 -> {
                        item { StepTitle(1) }
                        item {
                            Text("Rayon : ${radiusKm.toInt()} km", color = OnSurfaceMuted, fontSize = 14.sp)
                            // With steps = 23 the 20..500 range has 25 snap positions 20 km apart:
                            // 20, 40, …, 500. The label shows the value truncated to an integer.
                            Slider(value = radiusKm, onValueChange = { radiusKm = it },
                                valueRange = 20f..500f, steps = 23,
                                colors = SliderDefaults.colors(thumbColor = TogezerMint, activeTrackColor = TogezerMint))
                        }
                        item {
                            // Optional; it is sent trimmed to the search alongside the radius.
                            ZenField(placeQuery, { placeQuery = it }, "Ou une destination précise (optionnel)")
                        }
                    }
                    // ── Step 2: Filtres ──
                    2 -> {
                        item { StepTitle(2) }
                        item {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                items(ZenFilter.entries.toList()) { f ->
                                    filterChip(f, filters) {
                                        // Tapping a selected chip removes it, so {SPA} becomes the
                                        // empty set, and an empty filter list is sent as such.
                                        filters = if (f in filters) filters - f else filters + f
                                    }
                                }
                            }
                        }
                        item { ZenField(freeFilter, { freeFilter = it }, "Ou recherche libre (hammam, surf…)") }
                    }
                    // ── Step 3: Résultats ──
                    3 -> {
                        // The button appears only when there are no results and no search is
                        // running, for example after a failed search or an empty response, so the
                        // user can search again from here.
                        if (places.isEmpty() && !searching) {
                            item {
                                Button(
                                    onClick = {
                                        scope.launch { searchPlaces() }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = TogezerMint)
                                ) { SearchLabel() }
                            }
                        }
                        if (searching) {
                            item { SearchingIndicator() }
                        }
                        // resultCard receives the current selection to highlight it; tapping a
                        // card sets selectedPlace, which enables Next.
                        items(places) { place -> resultCard(place, selectedPlace) { selectedPlace = it } }
                        if (places.isNotEmpty()) {
                            item {
                                Text("${places.size} résultat(s)", color = OnSurfaceMuted.copy(0.4f), fontSize = 12.sp,
                                    modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                            }
                        }
                    }
                    // ── Step 4: Invités ──
                    4 -> {
                        item { StepTitle(4) }
                        item {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                ZenField(inviteName, { inviteName = it }, "Nom de l'invité",
                                    modifier = Modifier.weight(1f))
                                Button(onClick = {
                                    if (inviteName.isNotBlank()) {
                                        // Blank names are ignored and others are trimmed before
                                        // being added with a null uid; the input is cleared
                                        // afterwards.
                                        invitees = invitees + ZenInvitee(inviteName.trim(), null)
                                        inviteName = ""
                                    }
                                }, shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = TogezerMint)
                                ) { AddLabel() }
                            }
                        }
                        // inviteeItem receives the whole list and hands back a replacement list,
                        // such as one with an entry's included flag changed.
                        items(invitees) { inv -> inviteeItem(inv, invitees) { invitees = it } }
                        item {
                            // Counts only invitees still marked included, the same ones
                            // createZenPlan saves.
                            Text("${invitees.count { it.included }} invité(s)", color = OnSurfaceMuted.copy(0.4f), fontSize = 12.sp)
                        }
                    }
                    // ── Step 5: Cagnotte ──
                    5 -> {
                        item { StepTitle(5) }
                        item {
                            Row(modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically) {
                                Text(stringResource(R.string.zenplanfull_activer_la_cagnotte), color = OnBackground, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                Switch(checked = showCagnotte, onCheckedChange = { showCagnotte = it },
                                    colors = SwitchDefaults.colors(checkedThumbColor = TogezerMint))
                            }
                        }
                        // The cagnotte fields and the Stripe switch exist only while the cagnotte
                        // switch is on.
                        if (showCagnotte) {
                            item { ZenField(cagnotteTitle, { cagnotteTitle = it }, "Titre (ex: Cagnotte week-end zen)") }
                            // Accepts any text; parsing of the amount happens only when the plan
                            // is created.
                            item { ZenField(cagnotteTarget, { cagnotteTarget = it }, "Objectif (€)") }
                            item {
                                Row(modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(stringResource(R.string.zenplanfull_paiement_stripe), color = OnBackground, fontSize = 14.sp)
                                        Text(stringResource(R.string.zenplanfull_accepter_les_paiements_par), color = OnSurfaceMuted.copy(0.5f), fontSize = 11.sp)
                                    }
                                    // The Stripe flag is saved only inside the cagnotte entry.
                                    Switch(checked = stripe, onCheckedChange = { stripe = it },
                                        colors = SwitchDefaults.colors(checkedThumbColor = TogezerViolet))
                                }
                            }
                        }
                        // Estimateur IA
                        item {
                            Surface(shape = RoundedCornerShape(14.dp),
                                color = TogezerViolet.copy(alpha = 0.06f)) {
                                Column(modifier = Modifier.padding(14.dp)) {
                                    Text(stringResource(R.string.zenplanfull_budget_ia), color = OnBackground, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    Text(stringResource(R.string.zenplanfull_l_ia_estime_le), color = OnSurfaceMuted.copy(0.5f), fontSize = 11.sp)
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // The estimate uses the current place, which may be null, plus
                                    // format and invitees. The two localized strings come from
                                    // context.getString because stringResource is only usable
                                    // inside composition, not in this coroutine.
                                    Button(onClick = {
                                        scope.launch {
                                            // enabled = !estimating blocks overlapping estimates
                                            // while one is running, and the spinner replaces the
                                            // label.
                                            estimating = true
                                            budgetEstimate = estimateBudget(selectedPlace, format, invitees, context.getString(R.string.zenplan_estimation_indisponible), context.getString(R.string.zenplan_budget_total))
                                            estimating = false
                                        }
                                    }, enabled = !estimating,
                                        shape = RoundedCornerShape(10.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet)
                                    ) {
                                        if (estimating) CircularProgressIndicator(modifier = Modifier.size(16.dp),
                                            color = Color.White, strokeWidth = 2.dp)
                                        else Text(stringResource(R.string.zenplanfull_estimer), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    }
                                    // Shown once an estimate exists and kept until the next
                                    // estimate replaces it.
                                    budgetEstimate?.let { est ->
                                        Spacer(modifier = Modifier.height(8.dp))
                                        Text(est, color = TogezerMint, fontSize = 12.sp, lineHeight = 18.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // ── Navigation buttons ──
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                // The outlined back button exists only from step 1 on; at step 0 only the top bar
                // arrow can close the screen.
                if (step > 0) {
                    OutlinedButton(onClick = { step-- }, modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp)
                    ) { BackLabel() }
                }
                // At step 2 Next waits for searchPlaces inside a coroutine and only then sets step
                // 3, so results are loaded or the error toast shown on arrival. Steps 0, 1, 3 and
                // 4 simply advance, step 5 starts creation, and the button stays disabled at step
                // 3 until a place is selected.
                Button(
                    onClick = {
                        if (step < 5) {
                            if (step == 2) {
                                scope.launch {
                                    searchPlaces()
                                    step = 3
                                }
                            } else step++
                        } else {
                            scope.launch {
                                createZenPlan()
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = (step != 3 || selectedPlace != null) && !creating,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .background(Brush.linearGradient(
                                colors = if (step < 5) listOf(TogezerMint, TogezerMint) else listOf(TogezerMint, TogezerMint)
                            ), RoundedCornerShape(14.dp))
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // While creating, a spinner replaces the label; otherwise the label reads
                        // Next before the last step and Create on it.
                        if (creating) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        else Text(if (step < 5) "Suivant →" else "\uD83C\uDF43 Créer le ZenPlan", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// ── Shared composables ───────────────────────────────────────────────────────


@Composable
private fun ZenField(value: String, onValueChange: (String) -> Unit,
                     placeholder: String, modifier: Modifier = Modifier) {
    // The Surface supplies the rounded translucent background, while the TextField's container and
    // indicator colors are transparent so only that surface shows. The modifier goes to the
    // Surface, which lets callers such as the invite row give the field a weight.
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp),
        color = Color.White.copy(alpha = 0.06f)) {
        TextField(value = value, onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text(placeholder, color = OnSurfaceMuted.copy(0.3f), fontSize = 14.sp) },
            colors = TextFieldDefaults.colors(
                focusedTextColor = OnBackground, unfocusedTextColor = OnBackground,
                focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                cursorColor = TogezerMint,
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
    }
}
