/*
 * Shows a destination search and a row of category chips, and lists the experience offers found. A
 * text search goes through experienceSearchSuggest. experienceSearchScreenSearch runs a category
 * search: it posts to the suggest endpoint and maps each suggestion with
 * experienceSearchScreenOffreDepuis. All searches write into the same remembered results and
 * isSearching states, and selectedCategory decides whether a late category reply is still wanted.
 * The chips and offer rows are built by CategoryChipItem and ExperienceOfferItem from these same
 * states.
 */
package fr.fendaro.togezer.features.detail

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.features.zen.BackIcon
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Les catégories proposées en puces : le libellé affiché, puis la catégorie envoyée. */
private val CATEGORIES = listOf("🎭 Culture" to "culture", "🍽️ Gastronomie" to "gastronomie", "🌿 Nature" to "nature",
    "⚡ Sport" to "sport", "🎉 Soirée" to "soiree")

/**
 * Recherche d'expériences : une destination (la France si rien n'est saisi) et ses suggestions, ou une
 * catégorie choisie en puce ; toucher une offre ouvre sa réservation.
 */
@Composable
fun ExperienceSearchScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A category search sends this text as the destination, with a blank value becoming France.
    val searchQuery = remember { mutableStateOf("") }
    // Null means no chip is selected; experienceSearchScreenSearch compares it with its own
    // category when the reply lands, so changing it makes an in-flight category reply unused.
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    val isSearching = remember { mutableStateOf(false) }
    // experienceSearchScreenSearch replaces this whole list on success and leaves it untouched on
    // failure.
    val results = remember { mutableStateOf<List<ExperienceOffer>>(emptyList()) }
    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TopAppBar(
                title = { Text("Expériences", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onDismiss) { BackIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground),
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(searchQuery.value, { searchQuery.value = it }, Modifier.weight(1f), singleLine = true,
                    placeholder = { Text("Destination", color = OnSurfaceMuted) })
                // Clearing the category first means a category search still in flight finds
                // selectedCategory changed and drops its reply, so it cannot overwrite the
                // text-search results.
                Button(
                    onClick = {
                        selectedCategory.value = null
                        scope.launch { isSearching.value = true; experienceSearchSuggest(searchQuery, results); isSearching.value = false }
                    },
                    enabled = !isSearching.value,
                    colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet),
                ) { Text("Chercher") }
            }
            // CategoryChipItem returns the content for one chip, called below with the item scope
            // and an index into CATEGORIES; it gets the same states so chip taps share the
            // screen's search state.
            val puce = CategoryChipItem(CATEGORIES, scope, selectedCategory, isSearching, results, searchQuery)
            LazyRow(contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Index-based items, so chips appear in CATEGORIES order.
                items(CATEGORIES.size) { i -> puce(this, i) }
            }
            // The spinner sits above the list, so earlier offers stay visible during a new search.
            if (isSearching.value) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = TogezerMint)
            // Read once so the item count and the item builder work from the same list in this
            // composition.
            val offres = results.value
            val offre = ExperienceOfferItem(offres, context)
            LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // An empty list draws nothing; there is no empty-state message.
                items(offres.size) { i -> offre(this, i) }
            }
        }
    }
}

/** Le libellé d'une puce de catégorie. */
@Composable
internal fun ChipLabel(isSelected: Boolean, text: String) = ExperienceSearchLabel(isSelected, text)()

/** Toucher une puce : la sélectionner et chercher sa catégorie, ou la désélectionner. */
internal fun selectChipAndSearch(
    isSelected: Boolean, category: String, selectedCategory: MutableState<String?>, scope: CoroutineScope,
    isSearching: MutableState<Boolean>, results: MutableState<List<ExperienceOffer>>, destination: MutableState<String>,
) = ExperienceSearchOnClick(isSelected, category, selectedCategory, scope, isSearching, results, destination)()

/** Ouvre la réservation d'une offre. */
internal fun openOffer(offer: ExperienceOffer, context: Context) = ExperienceOfferClick(offer, context)()

/** Une offre : titre, description, prix et prestataire. */
@Composable
internal fun OfferContent(offer: ExperienceOffer) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(offer.title, color = OnBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Blank descriptions and providers are left out rather than drawn as empty text.
        if (offer.description.isNotBlank()) Text(offer.description, color = OnSurfaceMuted, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A price of zero or less is hidden; the format follows the default locale, e.g. 12.5
            // with EUR gives 12.50 EUR, or 12,50 EUR under a French locale.
            if (offer.price > 0) Text("%.2f %s".format(offer.price, offer.currency), color = TogezerMint, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (offer.provider.isNotBlank()) Text(offer.provider, color = OnSurfaceMuted, fontSize = 12.sp)
        }
    }
}

/** Cherche les expériences d'une catégorie à la destination saisie ; le résultat n'est gardé que si la catégorie est encore choisie. */
internal fun experienceSearchScreenSearch(
    scope: CoroutineScope, isSearching: MutableState<Boolean>, selectedCategory: MutableState<String?>,
    results: MutableState<List<ExperienceOffer>>, category: String, destination: MutableState<String>,
) {
    scope.launch {
        isSearching.value = true
        // A blank destination becomes France, and the other fields are fixed; e.g. a blank field
        // and nature send destination France, category nature, an empty tripTitle, memberCount 4,
        // language fr and currency EUR.
        val body = JSONObject().put("destination", destination.value.ifBlank { "France" }).put("category", category).put("tripTitle", "")
            .put("memberCount", 4).put("language", "fr").put("currency", "EUR")
        // On failure only onSuccess is skipped, so nothing is shown and the previous results stay.
        TogezerApi.post("/api/experiences/suggest", body).onSuccess { r ->
            val arr = r.optJSONArray("suggestions")
            // The reply is dropped if another chip was picked, the chip was deselected or a text
            // search started meanwhile; e.g. after tapping culture then sport, the culture reply
            // is discarded even if it arrives last.
            if (arr != null && selectedCategory.value == category)
                // Untagged suggestions are kept along with exact matches; for sport, entries
                // tagged sport or with no category pass and one tagged nature is dropped.
                results.value = (0 until arr.length()).map { arr.getJSONObject(it) }
                    .filter { it.optString("category").let { c -> c.isEmpty() || c == category } }
                    .map { experienceSearchScreenOffreDepuis(it) }
        }
        // Cleared whether or not the request succeeded, since a failure only skips onSuccess.
        isSearching.value = false
    }
}

/** Une offre lue d'une suggestion du serveur ; l'URL de réservation est son « url ». */
internal fun experienceSearchScreenOffreDepuis(o: JSONObject) = ExperienceOffer(
    id = o.optString("id").ifBlank { o.optString("title") },
    title = o.optString("title"),
    description = o.optString("description"),
    price = o.optDouble("price", 0.0),
    currency = o.optString("currency").ifBlank { "EUR" },
    imageUrl = o.optString("imageUrl").ifBlank { null },
    bookingUrl = o.optString("url"),
    provider = o.optString("provider"),
    rating = o.optDouble("rating", 0.0),
    city = o.optString("city"),
)
