/*
 * Loads the user's bands and saved places as petal options and lets the user pick one option per
 * petal by tapping, or switch to the gesture screen. chargerBandesEtLieux fills the bands and
 * spots states of PetalsBoardScreen, and optionsFor turns them into the list for each petal.
 * PetalOptionItem receives the selections and activePetal holders so it can record picks. Once the
 * selection map holds an entry for every Petal, confetti plays and onComplete fires after a pause.
 * PetalsScreen owns the mode preference, syncs it from Firestore and shows either the tap board or
 * the arabesque screen.
 */
package fr.fendaro.togezer.features.petals

import android.content.Context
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.spots.SpotsRepository
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await

/** Les bandes (Qui) et les lieux enregistrés (Où, ceux de [SpotsRepository]) de l'utilisateur, comme les lit l'arabesque. */
private suspend fun chargerBandesEtLieux(context: Context, uid: String): Pair<List<PetalOption>, List<PetalOption>> {
    // A blank uid skips both lookups and returns two empty lists, which the board then shows as
    // its empty-list message.
    if (uid.isBlank()) return emptyList<PetalOption>() to emptyList()
    val db = FirebaseFirestore.getInstance()
    // A failing Firestore query yields no bands instead of an exception, and the places still
    // load.
    val bandes = runCatching {
        // Documents without a name are skipped; a missing emoji falls back to 👥.
        db.collection("groups").whereArrayContains("memberUIDs", uid).get().await().documents.mapNotNull { doc ->
            PetalOption(doc.id, doc.getString("emoji") ?: "👥", doc.getString("name") ?: return@mapNotNull null)
        }
    }.getOrDefault(emptyList())
    // Places come from SpotsRepository's local list; each one gets the 📍 emoji and keeps its own
    // id as the option id.
    val lieux = SpotsRepository(context).loadLocalPlaces().map { PetalOption(it.id, "📍", it.name) }
    return bandes to lieux
}

/** Une option de la liste d'un pétale : emoji et libellé, cochée quand elle est choisie. */
@Composable
internal fun OptionRow(option: PetalOption, isSelected: Boolean, onClick: () -> Unit) {
    // A selected row gets a tinted background and a check mark. The label takes the remaining
    // width with weight(1f), which keeps the check mark at the right edge.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (isSelected) TogezerMint.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.05f),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(option.emoji, fontSize = 20.sp)
            Spacer(Modifier.width(12.dp))
            Text(option.label, color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
            if (isSelected) Text("✓", color = TogezerMint, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Mode « tap » des pétales : on touche un pétale puis une option de sa liste. Une fois les 4
 * pétales choisis, des confettis s'affichent puis [onComplete] reçoit les sélections.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PetalsBoardScreen(
    isEN: Boolean = false,
    onDismiss: () -> Unit,
    onComplete: (Map<Petal, PetalOption>) -> Unit = {},
) {
    val selections = remember { mutableStateOf<Map<Petal, PetalOption>>(emptyMap()) }
    // The WHO petal is open on first display; a null value hides the option list.
    val activePetal = remember { mutableStateOf<Petal?>(Petal.WHO) }
    val bands = remember { mutableStateOf<List<PetalOption>>(emptyList()) }
    val spots = remember { mutableStateOf<List<PetalOption>>(emptyList()) }
    // Remembered once, so signing in or out while the screen is shown doesn't reload anything.
    // With no user the value is blank, and loading returns empty lists.
    val uid = remember { FirebaseAuth.getInstance().currentUser?.uid.orEmpty() }
    val context = LocalContext.current
    // Keyed on uid, so the load runs once for the shown screen, and both lists are set together
    // when it finishes.
    LaunchedEffect(uid) { chargerBandesEtLieux(context, uid).let { (b, s) -> bands.value = b; spots.value = s } }
    // True once every Petal entry has a selection.
    val complet = selections.value.size == Petal.entries.size
    // When complet turns true, the effect waits 1500 ms before handing over the selections, which
    // leaves time for the confetti. If complet flips back before then, the key change cancels the
    // wait and onComplete is not called.
    LaunchedEffect(complet) {
        if (complet) { delay(1500L); onComplete(selections.value) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isEN) "Petals" else "Pétales", fontSize = 17.sp, fontWeight = FontWeight.Bold) },
                actions = { IconButton(onClick = onDismiss, content = ComposableSingletonsPetalsBoardScreenKt.closeIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = Color.White),
            )
        },
        containerColor = BackgroundDark,
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each tile shows the chosen option's emoji in place of the petal's own, plus
                    // the option label cut to one line; tapping a tile makes it the active petal.
                    Petal.entries.forEach { petal ->
                        val choisi = selections.value[petal]
                        Surface(
                            modifier = Modifier.weight(1f).clickable { activePetal.value = petal },
                            shape = RoundedCornerShape(14.dp),
                            color = if (activePetal.value == petal) TogezerMint.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.06f),
                        ) {
                            Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(choisi?.emoji ?: petal.emoji, fontSize = 22.sp)
                                Text(petal.label(isEN), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                if (choisi != null) Text(choisi.label, color = TogezerMint, fontSize = 10.sp, maxLines = 1)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The empty message and the list are both built; with no options the LazyColumn
                // simply has no items.
                activePetal.value?.let { petal ->
                    val options = optionsFor(isEN, bands.value, spots.value, petal)
                    if (options.isEmpty()) Text(if (isEN) "Nothing to pick here yet." else "Rien à choisir ici pour l'instant.",
                        color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp, modifier = Modifier.padding(top = 16.dp))
                    LazyColumn(Modifier.padding(top = 12.dp)) {
                        // PetalOptionItem gets the full options list and both state holders, so it
                        // can record a pick for this petal.
                        items(options.size) { i -> PetalOptionItem(i, options, petal, selections, activePetal) }
                    }
                }
            }
            // Drawn last in the Box, so the confetti sits on top of the board.
            if (complet) ConfettiBurstOverlay()
        }
    }
}

/**
 * L'écran des pétales dans le mode que l'utilisateur a choisi (geste continu ou tap), avec de quoi
 * changer de mode ; le choix suit le compte sur ses autres appareils.
 */
@Composable
fun PetalsScreen(
    isEN: Boolean = false,
    onDismiss: () -> Unit,
    onComplete: (Map<Petal, PetalOption>) -> Unit,
) {
    val context = LocalContext.current
    // The store is remembered, so the sync effect and the mode flow are tied to one instance.
    val store = remember { PetalsPreferencesStore(context) }
    LaunchedEffect(store) { syncPetalsFromFirestore(store) }
    // The flow is remembered per store, and getMode() supplies the first value, so the right
    // screen shows before the flow emits.
    val mode = remember(store) { store.modeFlow() }.collectAsState(store.getMode()).value
    Column(Modifier.fillMaxSize().background(BackgroundDark)) {
        // Switches between TAP and ARABESQUE; the label names the mode a tap switches to.
        TextButton(
            onClick = { store.setMode(if (mode == PetalsInputMode.TAP) PetalsInputMode.ARABESQUE else PetalsInputMode.TAP) },
            modifier = Modifier.align(Alignment.End),
        ) {
            Text(
                if (mode == PetalsInputMode.TAP) (if (isEN) "〰️ Gesture mode" else "〰️ Mode geste")
                else (if (isEN) "👆 Tap mode" else "👆 Mode tap"),
                color = TogezerMint,
            )
        }
        // weight(1f) gives the chosen screen all the height below the switch button.
        Box(Modifier.weight(1f)) {
            if (mode == PetalsInputMode.TAP) PetalsBoardScreen(isEN, onDismiss, onComplete)
            else PetalsArabesqueScreen(isEN, onDismiss, onComplete)
        }
    }
}
