/*
 * Renders a trip's detail screen from a live Firestore document and opens the forms and dialogs
 * that act on it. TripDetailScreen listens to trips/{tripId} while it is composed and maps the raw
 * snapshot, on every recomposition, into members, expenses, accommodations, transports and a
 * cagnotte. These are laid out in one LazyColumn. A single nullable string, form, selects which
 * overlay is shown, and every overlay sets it back to null on close. TripForm keeps one text state
 * per label and passes saving to a save* function, along with the context, a close callback and a
 * saving flag.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerYellow
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

private typealias S = `ComposableSingletons$TripDetailScreenKt`
private typealias F = `ComposableSingletons$TripSubFeaturesKt`

/** Solde de chacun sur les dépenses d'une virée : ce qu'il a payé moins sa part (total / membres). */
internal fun soldesDepenses(expenses: List<TripExpenseUI>, membres: List<String>): Map<String, Double> {
    // The people list is the members plus every payer, with blank names dropped and duplicates
    // collapsed. A payer who is not a member therefore still takes a share of the cost.
    val noms = (membres + expenses.map { it.paidBy }).filter { it.isNotBlank() }.distinct()
    // With no names at all the result is empty, and this also avoids dividing by zero.
    if (noms.isEmpty()) return emptyMap()
    // Each share is the total divided by the head count. For example, with members A and B where A
    // paid 60 and B paid 0, the share is 30, so A is at +30 and B at -30. The balances always sum
    // to zero.
    val part = expenses.sumOf { it.amount } / noms.size
    return noms.associateWith { n -> expenses.filter { it.paidBy == n }.sumOf { it.amount } - part }
}

/**
 * Keeps only the map entries of a list field. A missing or non-list field gives an empty list.
 */
@Suppress("UNCHECKED_CAST")
private fun DocumentSnapshot.maps(champ: String) = (get(champ) as? List<*>)?.filterIsInstance<Map<String, Any?>>() ?: emptyList()

/**
 * Uses the French locale without grouping, so 1234.5 prints as "1234,50 €".
 */
private fun euros(v: Double) = String.format(Locale.FRANCE, "%.2f €", v)

/**
 * Détail d'une virée (`trips/{tripId}`), lu en temps réel : membres, dépenses, hébergements,
 * transports et cagnotte ; les trois formulaires ajoutent au document.
 */
@Composable
fun TripDetailScreen(tripId: String, onDismiss: () -> Unit) {
    // This stays null until the first snapshot arrives, and the screen renders with empty values
    // meanwhile.
    var trip by remember { mutableStateOf<DocumentSnapshot?>(null) }
    var form by remember { mutableStateOf<String?>(null) }
    DisposableEffect(tripId) {
        // The listener is keyed on tripId and removed on dispose, so changing the id or leaving
        // the screen stops it. Each callback's snapshot, including a null one, replaces trip, and
        // errors are not read.
        val l = FirebaseFirestore.getInstance().collection("trips").document(tripId).addSnapshotListener { s, _ -> trip = s }
        onDispose { l.remove() }
    }
    val t = trip
    // The dd/MM formatter is remembered so it is not rebuilt on every recomposition. The date
    // lambda returns null for any value that is not a Timestamp.
    val jour = remember { SimpleDateFormat("dd/MM", Locale.FRANCE) }
    val date = { ts: Any? -> (ts as? Timestamp)?.toDate()?.let(jour::format) }
    // organizerUID both tags the organizer in the member list and serves as the organizer's uid
    // when the members are built from invitees.
    val orga = t?.getString("organizerUID")
    // Une virée de l'assistant ZenPlan n'a pas de `members` : son organisateur et ses `invitees` en tiennent lieu.
    val members = t?.maps("members")?.ifEmpty {
        // The organizer entry is prepended as accepted, using name and uid keys, which the mapping
        // below accepts alongside displayName and firebaseUID. With neither members nor invitees,
        // the list is empty.
        if (t.contains("invitees")) listOf(mapOf("name" to t.getString("organizerName"), "uid" to orga, "status" to "accepted")) + t.maps("invitees") else emptyList()
    }?.map {
        // displayName takes precedence over name and firebaseUID over uid, and a missing status
        // defaults to pending.
        TripMemberUI((it["displayName"] ?: it["name"]) as? String ?: "", (it["firebaseUID"] ?: it["uid"]) as? String,
            it["status"] as? String ?: "pending", it["arrivalDate"] as? Timestamp, it["departureDate"] as? Timestamp)
    } ?: emptyList()
    val expenses = t?.maps("expenses")?.map {
        // A non-numeric amount becomes 0. The payer comes from paidByName, and that string is what
        // the balances are grouped on.
        TripExpenseUI(it["label"] as? String ?: "", (it["amount"] as? Number)?.toDouble() ?: 0.0, it["paidByName"] as? String ?: "", it["category"] as? String ?: "")
    } ?: emptyList()
    val accommodations = t?.maps("accommodations")?.map {
        // Each accommodation becomes one line: the name, then "check-in → check-out" only when
        // check-in is a non-blank string. For example, Gîte with 12/07 and 14/07 gives "🏠 Gîte ·
        // 12/07 → 14/07".
        listOfNotNull("🏠 ${it["name"] ?: ""}", (it["checkIn"] as? String)?.ifBlank { null }?.let { d -> "$d → ${it["checkOut"] ?: ""}" }).joinToString(" · ")
    } ?: emptyList()
    // The cagnotte is read only when it is a map; any other value hides its section.
    val cagnotte = t?.get("cagnotte") as? Map<*, *>
    Column(Modifier.fillMaxSize().background(BackgroundDark)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { S.closeIcon() }
            Text("✈️ ${t?.getString("title") ?: ""}", color = OnBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        }
        // Everything below the top bar scrolls in this LazyColumn. The optional sections are added
        // only when their data is non-empty.
        LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            item {
                // destination is used whenever it is present. placeName is used only when
                // destination is absent and placeName is not blank. The date range shows whichever
                // ends exist.
                val infos = listOfNotNull(t?.getString("destination") ?: t?.getString("placeName")?.ifBlank { null },
                    listOfNotNull(date(t?.get("startDate")), date(t?.get("endDate"))).joinToString(" → ").ifBlank { null })
                if (infos.isNotEmpty()) Text(infos.joinToString(" · "), color = OnSurfaceMuted, fontSize = 13.sp)
                t?.getString("organizerName")?.let { n ->
                    Row(verticalAlignment = Alignment.CenterVertically) { Text(n, color = OnBackground); S.organisateurLabel() }
                }
            }
            item(content = S.infosSpacer)
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each quick action only sets form; the when block after the list picks the
                    // matching overlay.
                    item { QuickAction("🏠", stringResource(R.string.accommodation), TogezerCyan) { form = "accommodation" } }
                    item { QuickAction("🚗", "Transport", TogezerMint) { form = "transport" } }
                    item { QuickAction("💸", stringResource(R.string.expense), listOf(TogezerYellow, TogezerMint)) { form = "expense" } }
                    item(content = S.mesPotesIciContent { form = "potes" })
                    item(content = S.retroContent { form = "retro" })
                    item { QuickAction("✨", stringResource(R.string.tripdetail_suggestions_ia), TogezerMint) { form = "experiences" } }
                }
            }
            // The header count is the mapped member list, so it includes the organizer entry built
            // for invitee-based trips.
            item { SectionHeader(stringResource(R.string.tripdetail_membres, members.size)) }
            items(members) { m ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(m.displayName, color = OnBackground)
                    // The organizer tag requires a non-null UID equal to organizerUID, so a member
                    // without a UID is never tagged.
                    if (m.firebaseUID != null && m.firebaseUID == orga) S.orgaLabel()
                    Spacer(Modifier.weight(1f))
                    val dates = listOfNotNull(date(m.arrivalDate), date(m.departureDate)).joinToString(" → ")
                    // Joins the dates and the status, dropping any blank part.
                    Text(listOf(dates, m.status).filter { it.isNotBlank() }.joinToString(" · "), color = OnSurfaceMuted, fontSize = 12.sp)
                }
            }
            if (accommodations.isNotEmpty()) {
                item { SectionHeader("🏠 " + stringResource(R.string.accommodation)) }
                // AccommodationItem receives the index and the whole list of prepared lines.
                item { LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(accommodations.size) { i -> AccommodationItem(i, accommodations) } } }
            }
            val transports = t?.maps("transports") ?: emptyList()
            if (transports.isNotEmpty()) {
                item { SectionHeader("🚗 " + stringResource(R.string.tripdetail_transports)) }
                items(transports) {
                    // Each transport map is printed field by field, and a missing price formats as
                    // "0,00 €".
                    Text("${it["type"]} · ${it["departure"]} → ${it["arrival"]} · ${euros((it["price"] as? Number)?.toDouble() ?: 0.0)} · " + stringResource(R.string.tripdetail_places, "${it["seats"]}"),
                        color = OnBackground, fontSize = 13.sp)
                }
            }
            // Expense rows, the total and the per-person balances appear only when there is at
            // least one expense.
            if (expenses.isNotEmpty()) {
                item { SectionHeader("💸 " + stringResource(R.string.tripdetail_depenses)) }
                items(expenses) { e ->
                    Row { Text("${e.label} (${e.paidBy})", color = OnBackground, modifier = Modifier.weight(1f)); Text(euros(e.amount), color = OnBackground) }
                }
                item(content = S.depensesSpacer)
                item {
                    Row { Text(stringResource(R.string.tripdetail_total), color = OnBackground, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text(euros(expenses.sumOf { it.amount }), color = TogezerMint, fontWeight = FontWeight.Bold) }
                }
                // Balances are matched on display names against the paidByName strings. A positive
                // balance gets a plus sign and mint; a negative one shows in yellow.
                items(soldesDepenses(expenses, members.map { it.displayName }).toList()) { (n, solde) ->
                    Row { Text(n, color = OnSurfaceMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        Text((if (solde > 0) "+" else "") + euros(solde), color = if (solde < 0) TogezerYellow else TogezerMint, fontSize = 12.sp) }
                }
            }
            if (cagnotte != null) {
                item(content = S.cagnotteHeader)
                // Shows the title and target amount; a missing target shows as "0,00 €".
                item { Text("${cagnotte["title"] ?: ""} · ${euros((cagnotte["targetAmount"] as? Number)?.toDouble() ?: 0.0)}", color = OnBackground) }
            }
            // The poll, oracle and delete entries below also do nothing but set form.
            item { OutlinedButton({ form = "sondage" }, content = S.sondageDateLabel) }
            item { OutlinedButton({ form = "oracle" }, content = S.oracleIaDuVoyageLabel) }
            item(content = S.supprimerLaVireeContent { form = "supprimer" })
            item(content = S.bottomSpacer)
        }
    }
    // Only one overlay can show at a time. form names it, every close callback resets it to null,
    // and an unknown value shows nothing. Form values arrive in the order of their labels, so the
    // indices passed to each save* call must follow its label list. Deleting also calls onDismiss,
    // which closes the screen.
    when (form) {
        "accommodation" -> TripForm(F.accommodationTitle, F.accommodationCloseIcon, F.accommodationSpacer, { form = null },
            listOf(R.string.tripdetail_nom, R.string.boutique_adresse, R.string.tripdetail_type_logement, R.string.tripdetail_arrivee, R.string.tripdetail_depart, R.string.tripdetail_prix_nuit, R.string.tripdetail_notes).map { stringResource(it) }) { ctx, close, saving, v ->
            saveTripAccommodation(tripId, ctx, close, saving, v[0], v[1], v[2], v[3], v[4], v[5], v[6])
        }
        "transport" -> TripForm(F.transportTitle, F.transportCloseIcon, F.transportSpacer, { form = null },
            listOf(R.string.tripdetail_type_transport, R.string.tripdetail_depart, R.string.tripdetail_arrivee, R.string.tripdetail_prix, R.string.tripdetail_nb_places, R.string.tripdetail_notes).map { stringResource(it) }) { ctx, close, saving, v ->
            saveTripTransport(tripId, ctx, close, saving, v[0], v[1], v[2], v[3], v[4], v[5])
        }
        "potes" -> PotesIciDialog(t?.getDouble("latitude"), t?.getDouble("longitude")) { form = null }
        "retro" -> TripRetroDialog(retrospective((t?.get("startDate") as? Timestamp)?.toDate(), (t?.get("endDate") as? Timestamp)?.toDate(),
            members.size, expenses, accommodations.size, (t?.get("transports") as? List<*>).orEmpty().size)) { form = null }
        "sondage" -> TripDatePollDialog(tripId, (t?.get("datePoll") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()) { form = null }
        "supprimer" -> TripDeleteDialog(tripId, { form = null }) { form = null; onDismiss() }
        "oracle" -> Dialog(onDismissRequest = { form = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Uses destination, else placeName, else an empty string.
            fr.fendaro.togezer.features.extra.TripOracleScreen(t?.getString("destination") ?: t?.getString("placeName") ?: "") { form = null }
        }
        "experiences" -> Dialog(onDismissRequest = { form = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Members without a UID are left out of the list passed to the suggestions sheet.
            fr.fendaro.togezer.features.gamification.ExperienceSuggestionsSheet(tripId, t?.getString("destination") ?: t?.getString("placeName") ?: "",
                (t?.get("startDate") as? Timestamp)?.toDate(), (t?.get("endDate") as? Timestamp)?.toDate(), members.mapNotNull { it.firebaseUID }) { form = null }
        }
        "expense" -> TripForm(F.expenseTitle, F.expenseCloseIcon, F.expenseSpacer, { form = null },
            listOf(R.string.tripdetail_libelle, R.string.tripdetail_montant, R.string.happening_categorie, R.string.tripdetail_paye_par).map { stringResource(it) }) { ctx, close, saving, v ->
            saveTripExpense(tripId, ctx, close, saving, v[0], v[1], v[2], v[3])
        }
    }
}

/** Formulaire d'ajout à une virée : un champ par libellé, enregistré par [save]. */
@Composable
private fun TripForm(
    title: ComposableLambda, closeIcon: ComposableLambda, spacer: ComposableLambda, onDismiss: () -> Unit, labels: List<String>,
    save: suspend (android.content.Context, () -> Unit, MutableState<Boolean>, List<MutableState<String>>) -> Unit,
) {
    // One text state is created per label and remembered without a key, so the label list must not
    // change while the form is open.
    val values = remember { labels.map { mutableStateOf("") } }
    // saving is handed to save, and the save button stays disabled while it is true; this
    // composable never changes it itself.
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    Dialog(onDismissRequest = onDismiss) {
        LazyColumn(Modifier.clip(RoundedCornerShape(20.dp)).background(SurfaceDark).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { title(currentComposer, 0) }
                    IconButton(onClick = onDismiss) { closeIcon(currentComposer, 0) }
                }
            }
            items(labels.size) { i -> OutlinedTextField(values[i].value, { values[i].value = it }, label = { Text(labels[i]) }, singleLine = true) }
            item {
                GradientButton(Icons.Default.Check, stringResource(R.string.save), listOf(TogezerCyan, TogezerMint), Color.Black, enabled = !saving.value) {
                    // save runs in this composable's scope. It receives the context, onDismiss as
                    // the close callback, the saving flag and the live field states.
                    scope.launch { save(ctx, onDismiss, saving, values) }
                }
            }
            item { spacer(this, currentComposer, 0) }
        }
    }
}

/** Action rapide : un emoji dans une pastille de la couleur donnée, son libellé dessous. */
@Composable
internal fun QuickAction(emoji: String, label: String, color: Color, onClick: () -> Unit) = QuickAction(emoji, label, listOf(color, color), onClick)

/**
 * The pill background is a linear gradient of the colors at 20% alpha, and the label uses the
 * first color, so colors must not be empty. The single-color overload passes the same color twice.
 */
@Composable
internal fun QuickAction(emoji: String, label: String, colors: List<Color>, onClick: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(emoji, fontSize = 22.sp, modifier = Modifier.clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(colors.map { it.copy(alpha = 0.2f) })).padding(12.dp))
        Text(label, color = colors.first(), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Bouton pleine largeur sur un dégradé de [colors], icône et texte en [contentColor]. */
@Composable
internal fun GradientButton(icon: ImageVector, text: String, colors: List<Color>, contentColor: Color, onClick: () -> Unit) =
    GradientButton(icon, text, colors, contentColor, true, onClick)

/**
 * enabled controls whether the row accepts clicks and dims the text to half alpha; the icon keeps
 * its full tint.
 */
@Composable
internal fun GradientButton(icon: ImageVector, text: String, colors: List<Color>, contentColor: Color, enabled: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brush.horizontalGradient(colors))
        .clickable(enabled = enabled, onClick = onClick).padding(14.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = contentColor)
        Spacer(Modifier.width(8.dp))
        Text(text, color = contentColor.copy(alpha = if (enabled) 1f else 0.5f), fontWeight = FontWeight.Bold)
    }
}

/**
 * Section titles are uppercased with extra letter spacing, and the top padding separates them from
 * the previous section.
 */
@Composable
internal fun SectionHeader(title: String) {
    Text(title.uppercase(), color = OnSurfaceMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
}
