/*
 * Provides a full-screen Compose manager for one user's saved points of interest, backed by
 * POIManagerAndroid. On first composition it loads that user's points through the manager and
 * copies them into local state. Adding a point at the given coordinates and deleting a point both
 * go through the manager inside a coroutine, then copy its list again. A row of category chips
 * filters what is shown without changing stored data. The file also shares an accent colour, a
 * surface colour and a Firestore handle with the rest of the module.
 */
package fr.fendaro.togezer.features.extra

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch

import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink

/**
 * Accent colour for the point count, the add button, the spinner and the highlight on the 'all'
 * chip.
 */
internal val V = TogezerMint
private val Teal = TogezerCyan
private val Pink = TogezerPink
private val Yellow = TogezerGold
private val Mint = TogezerMint
private val Bg = TogezerNight
internal val Surface = TogezerDark2

/**
 * Firestore instance for the default app, created when this file's top-level properties are first
 * used and shared across the module.
 */
internal val db = FirebaseFirestore.getInstance()

// ═══════════════════════════════════════════════════════════════
//  POI MANAGER
// ═══════════════════════════════════════════════════════════════

@Composable
fun POIManagerScreen(uid: String, lat: Double, lon: Double, onDismiss: () -> Unit) {
    var pois by remember { mutableStateOf<List<PointOfInterest>>(emptyList()) }
    var nom by remember { mutableStateOf("") }
    // A null value means no filter, so the list below shows every loaded point.
    var selectedCategory by remember { mutableStateOf<POICategory?>(null) }
    // Starts as true so that the spinner, not the empty-state message, shows until the first load
    // finishes.
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the load runs once when the screen enters composition. A later change of
    // uid does not start it again.
    LaunchedEffect(Unit) {
        POIManagerAndroid.loadForUser(uid)
        // Copies the manager's list into local state after loading; add and remove below copy it
        // again, other changes to POIManagerAndroid.pois are not picked up by this screen.
        pois = POIManagerAndroid.pois
        // Set only after loadForUser returns normally, so the spinner stays up until that call
        // completes.
        loading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(Bg).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) {
                Text("✕", color = Color.White, fontSize = 18.sp)
            }
            Text("📍 Points d'intérêt", modifier = Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
            // Counts all loaded points, not only the filtered ones. With three points and a filter
            // that matches two, it still reads 3.
            Text("${pois.size}", color = V, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        }

        Spacer(Modifier.height(12.dp))

        // Ajout au centre de la carte, dans la catégorie choisie (Autre sans filtre).
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(nom, { nom = it }, label = { Text("Nom") }, singleLine = true, modifier = Modifier.weight(1f))
            // Disabled while the field is empty or holds only whitespace. The saved name is
            // trimmed, so leading and trailing spaces are dropped.
            TextButton(enabled = nom.isNotBlank(), onClick = {
                scope.launch {
                    POIManagerAndroid.add(uid, PointOfInterest(name = nom.trim(), category = selectedCategory ?: POICategory.OTHER, latitude = lat, longitude = lon))
                    // The field is cleared only after add returns. toList() gives the state its
                    // own copy of the manager's list as it stands at that moment.
                    nom = ""; pois = POIManagerAndroid.pois.toList()
                }
            }) { Text("Ajouter ici", color = V) }
        }

        Spacer(Modifier.height(12.dp))

        // Filtre par catégorie
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            item {
                // Fixed first chip that clears the filter. It is highlighted whenever
                // selectedCategory is null.
                Surface(
                    modifier = Modifier.clickable { selectedCategory = null },
                    shape = RoundedCornerShape(20.dp),
                    color = if (selectedCategory == null) V.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.04f)
                ) {
                    Text(
                        "🗺️ Tous",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                        color = if (selectedCategory == null) V else Color.White.copy(alpha = 0.5f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // One chip for each POICategory entry, in declaration order. Tapping a selected chip
            // leaves it selected, because only the first chip clears the filter.
            items(POICategory.entries.toList()) { category ->
                val selected = selectedCategory == category
                Surface(
                    modifier = Modifier.clickable { selectedCategory = category },
                    shape = RoundedCornerShape(20.dp),
                    color = if (selected) Color(category.color).copy(alpha = 0.2f) else Color.White.copy(alpha = 0.04f)
                ) {
                    Text(
                        category.emoji,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                        color = if (selected) Color(category.color) else Color.White.copy(alpha = 0.5f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // Recomputed on every recomposition from the local copy, so a new filter, add or delete
        // shows at once. For example, points in categories A, B and A with A selected give two
        // rows.
        val filtered = if (selectedCategory == null) pois else pois.filter { it.category == selectedCategory }

        // Loading is checked first so the empty-state message does not appear before the first
        // load completes.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = V)
        } else if (filtered.isEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("📍", fontSize = 40.sp)
                Spacer(Modifier.height(8.dp))
                Text("Aucun point d'intérêt", color = Color.White.copy(alpha = 0.4f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Sauvegarde des lieux depuis la carte", color = Color.White.copy(alpha = 0.3f), fontSize = 12.sp)
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows are addressed by index into filtered, and each row keeps its own poi for
                // the delete button.
                items(filtered.size) { idx ->
                    val poi = filtered[idx]
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.04f)) {
                        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier.size(40.dp).clip(CircleShape).background(Color(poi.category.color).copy(alpha = 0.15f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(poi.category.emoji, fontSize = 18.sp)
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(poi.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // The description line appears only when it is not blank, and it
                                // is cut to a single line.
                                if (poi.description.isNotBlank()) {
                                    Text(poi.description, color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, maxLines = 1)
                                }
                            }
                            // A rating of 0 or less hides the badge. A rating of 4.5 shows as
                            // 4.5★.
                            if (poi.rating > 0f) {
                                Text("${poi.rating}★", color = Yellow, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                            }
                            // Deletes by id through the manager, then copies its list again. The
                            // current filter is kept, so the row leaves the filtered view at the
                            // next recomposition.
                            IconButton(onClick = { scope.launch { POIManagerAndroid.remove(uid, poi.id); pois = POIManagerAndroid.pois.toList() } }) {
                                Text("🗑", fontSize = 16.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
