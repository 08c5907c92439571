/*
 * Builds three parts of an event's detail screen: a quick-reaction bar, a full-screen view of the
 * event's generated memory, and a full-screen planner that puts participant names into rooms. The
 * reaction bar and the memory view both read the same event document from Firestore through the
 * shared `db` instance, each once per `eventId`. The reaction bar also writes back per-emoji lists
 * of user ids and mirrors each successful write in its local counts. The sleeping planner never
 * touches the database: rooms and the unassigned list are remembered state, and every edit
 * replaces the whole list.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

private val accentColor = TogezerMint
internal val Teal = TogezerCyan
private val Pink = TogezerPink
internal val Yellow = TogezerGold
private val Mint = TogezerMint
private val Bg = TogezerNight
/**
 * The name matches the Material3 `Surface` composable; in call position `Surface(...)` is the
 * composable, while as a plain value (`containerColor = Surface` in the add-room dialog) it is
 * this dark color.
 */
private val Surface = TogezerDark2
/**
 * The one Firestore instance used by this file; being `internal`, the rest of the module can use
 * it too.
 */
internal val db = FirebaseFirestore.getInstance()

// ==================== QUICK REACTIONS ====================

@Composable
fun EventReactionsBar(eventId: String, uid: String) {
    // Fixed display order; an emoji present in the document but absent from this list is still
    // counted into `counts` but never shown.
    val reactions = listOf("🔥", "❤️", "😂", "🎉", "👏", "😮")
    var counts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var myReaction by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(eventId) {
        // If the read fails the effect just stops, leaving every count at 0 and no reaction
        // highlighted.
        val doc = try { db.collection("events").document(eventId).get().await() } catch (e: Exception) { return@LaunchedEffect }
        // The document keeps `reactions` as a map from emoji to an array of user ids; a missing or
        // non-map field is treated as no reactions.
        val r = doc.get("reactions") as? Map<*, *> ?: emptyMap<Any?, Any?>()
        val c = mutableMapOf<String, Int>()
        var mine: String? = null
        // Entries that are not strings are dropped. If `uid` appears under several emojis, the
        // last one iterated becomes `mine`.
        r.forEach { (emoji, uids) ->
            val list = (uids as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            c[emoji.toString()] = list.size
            if (uid in list) mine = emoji.toString()
        }
        // Both states are set together only after the whole map is read, so the bar never shows
        // counts without the matching highlight.
        counts = c
        myReaction = mine
    }

    // Each item reads "emoji count", drawn in the accent color when it is this user's reaction.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        items(reactions) { emoji ->
            Text(
                "$emoji ${counts[emoji] ?: 0}",
                color = if (myReaction == emoji) accentColor else Color.White,
                modifier = Modifier.clickable {
                    // The writes run in a coroutine tied to this composable, so they are cancelled
                    // if it leaves composition.
                    scope.launch {
                        // Tapping the current reaction removes it, any other one replaces it
                        val ref = db.collection("events").document(eventId)
                        // Captured before any write, because the local state below is only changed
                        // after the writes return, and both branches must agree on the same old
                        // value.
                        val previous = myReaction
                        // The dotted path updates one nested array inside `reactions`;
                        // `arrayRemove` takes this uid out of the old emoji's list. On failure
                        // nothing else is written and the local state stays as it was.
                        if (previous != null) try { ref.update("reactions.$previous", FieldValue.arrayRemove(uid)).await() } catch (e: Exception) { return@launch }
                        // Skipped when the tapped emoji is the one just removed, which is what
                        // turns a second tap into "remove". On failure the coroutine returns
                        // before touching the local state.
                        if (previous != emoji) try { ref.update("reactions.$emoji", FieldValue.arrayUnion(uid)).await() } catch (e: Exception) { return@launch }
                        // Local counts are adjusted to match the two writes instead of re-reading
                        // the document. Example: mine is 🔥 with 🔥=3 and ❤️=1; tapping ❤️ gives
                        // 🔥=2, ❤️=2 and mine ❤️; tapping 🔥 again instead gives 🔥=2 and mine null.
                        val updated = counts.toMutableMap()
                        // `coerceAtLeast(0)` keeps the shown count from going negative if the
                        // local count was already 0.
                        if (previous != null) updated[previous] = ((updated[previous] ?: 0) - 1).coerceAtLeast(0)
                        if (previous != emoji) updated[emoji] = (updated[emoji] ?: 0) + 1
                        counts = updated
                        myReaction = if (previous == emoji) null else emoji
                    }
                }
            )
        }
    }
}

// ==================== AI MEMORY DETAIL ====================

@Composable
fun EventMemoryDetailScreen(
    eventId: String,
    eventTitle: String,
    onDismiss: () -> Unit
) {
    // Holds the event's `memory` map once loaded; null means the field is missing or is not a map.
    val memory = remember { mutableStateOf<Map<String, Any>?>(null) }
    // Starts true and is only cleared after a successful read, so a failed read leaves the spinner
    // showing.
    val loading = remember { mutableStateOf(true) }

    LaunchedEffect(eventId) {
        val doc = try { db.collection("events").document(eventId).get().await() } catch (e: Exception) { return@LaunchedEffect }
        // Unchecked cast: any map under `memory` is accepted as is, whatever its value types.
        memory.value = doc.get("memory") as? Map<String, Any>
        loading.value = false
    }

    // Header and content stack from the top-left on the app background.
    Column(modifier = Modifier.fillMaxSize().background(Bg).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = null) }
            Text("📸 Souvenirs", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
        Spacer(modifier = Modifier.height(16.dp))

        // While loading only the spinner shows, centred in the column.
        if (loading.value) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = accentColor)
        } else {
            // Summary card
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = accentColor.copy(alpha = 0.06f)) {
                Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🎬", fontSize = 48.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(eventTitle, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.height(16.dp))

                    // A null memory becomes an empty map, so every stat shows "—" and the
                    // placeholder text below is used.
                    val mem = memory.value ?: emptyMap()
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        // Values are shown with their own `toString`, e.g. a stored 12 shows as
                        // "12"; a missing key shows "—".
                        StatBubble("👥", "${mem["participantCount"] ?: "—"}", "Présents")
                        StatBubble("💬", "${mem["chatCount"] ?: "—"}", "Messages")
                        StatBubble("📸", "${mem["photoCount"] ?: "—"}", "Photos")
                    }
                    Spacer(modifier = Modifier.height(16.dp))

                    // The choice depends only on whether the key exists, not on whether its text
                    // is empty.
                    if (mem.containsKey("aiSummary")) {
                        Text(
                            mem["aiSummary"].toString(),
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    } else {
                        Text(
                            "Les souvenirs de cet événement seront générés après la soirée.",
                            color = Color.White.copy(alpha = 0.4f),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * A small centred stack: emoji, then the value in bold, then a faded label.
 */
@Composable
private fun StatBubble(emoji: String, value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(emoji, fontSize = 20.sp)
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Text(label, color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

// ==================== SLEEPING ARRANGEMENT ====================

@Composable
fun SleepingArrangementFullScreen(
    eventId: String,
    participantNames: List<String>,
    onDismiss: () -> Unit
) {
    // These three rooms are only the starting layout. Rooms and assignments live in remembered
    // state only and are never written to the database, so they are lost when the screen leaves
    // composition.
    // Assigning a guest keeps each room's own list of names (edited in place), so the new list of
    // rooms equals the old one: every assignment counts as a change, or the counts would not redraw.
    val rooms = remember { mutableStateOf(policy = neverEqualPolicy(), value = listOf(
        SleepingRoom("Chambre 1", 2),
        SleepingRoom("Chambre 2", 2),
        SleepingRoom("Canapé", 1)
    )) }
    // Seeded once from `participantNames`; `remember` has no key, so later changes to that list
    // are not picked up while the screen stays composed.
    val unassigned = remember { mutableStateOf<List<String>>(participantNames.toMutableList()) }
    val showAddDialog = remember { mutableStateOf(false) }
    // The add-room fields keep what was typed until a room is added; cancelling keeps them for the
    // next time the dialog opens.
    val newRoomName = remember { mutableStateOf("") }
    val newRoomCapacity = remember { mutableStateOf("2") }

    Column(modifier = Modifier.fillMaxSize().background(Bg).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = null) }
            // The weight pushes the add button to the far end of the header.
            Text("🛏️ Couchages", modifier = Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
            IconButton(onClick = { showAddDialog.value = true }) { Icon(Icons.Default.Add, contentDescription = null) }
        }
        Spacer(modifier = Modifier.height(12.dp))

        // Unassigned
        if (unassigned.value.isNotEmpty()) {
            // This section appears only while at least one name is still unassigned.
            Text("Non assignés (${unassigned.value.size})", color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(modifier = Modifier.height(6.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Chaque nom non assigné est une puce ; la toucher le place dans la première pièce libre.
                items(unassigned.value.size, itemContent = ItemsContent(unassigned.value, rooms, unassigned) as @Composable LazyItemScope.(Int) -> Unit)
            }
            Spacer(modifier = Modifier.height(16.dp))
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rooms are looked up by index; the shown code only appends rooms and never removes
            // one, so an index stays valid for the life of the screen.
            items(rooms.value.size) { idx ->
                val room = rooms.value[idx]
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.04f)) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("🛏️", fontSize = 18.sp)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(room.name, modifier = Modifier.weight(1f), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            // The count turns mint once a room is at or over capacity, e.g. 2/2 or
                            // 3/2.
                            Text("${room.assignedNames.size}/${room.capacity}", color = if (room.assignedNames.size >= room.capacity) Mint else Color.White.copy(alpha = 0.4f), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                        }

                        if (room.assignedNames.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(8.dp))
                            room.assignedNames.forEach { name ->
                                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Box(modifier = Modifier.size(24.dp).clip(CircleShape).background(accentColor.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                                        // The initial is the first character of the name; an empty
                                        // name leaves the circle blank.
                                        Text(name.take(1), color = accentColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    }
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(name, modifier = Modifier.weight(1f), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                                    // Removal replaces the room at `idx` with a copy whose name
                                    // list lacks this name, then appends the name to the end of
                                    // the unassigned list. A removed guest therefore comes back
                                    // last, not in their old place.
                                    Icon(Icons.Default.Close, contentDescription = "Retirer", modifier = Modifier.size(16.dp).clickable {
                                        val updated = rooms.value.toMutableList()
                                        val r = updated[idx]
                                        // This removes the name from a copy of the room's list,
                                        // as the assign path does; remove() drops only the first
                                        // match, so with two people of the same name one entry is left.
                                        val names = updated[idx].assignedNames.toMutableList()
                                        names.remove(name)
                                        updated[idx] = r.copy(assignedNames = names)
                                        rooms.value = updated
                                        val back = unassigned.value.toMutableList()
                                        back.add(name)
                                        unassigned.value = back
                                    }, tint = Color.White.copy(alpha = 0.2f))
                                }
                            }
                        }
                    }
                }
            }
        }

        // Add room dialog
        if (showAddDialog.value) {
            // On confirm, a blank name becomes "Pièce N" with N one more than the room count; with
            // the three starting rooms the first added room is "Pièce 4". A capacity that does not
            // parse falls back to 2: an empty field or one too large for an Int (e.g.
            // "99999999999"). "0" is kept as 0. Both fields are then reset.
            AlertDialog(
                onDismissRequest = { showAddDialog.value = false },
                confirmButton = {
                    Button(
                        onClick = {
                            val name = if (newRoomName.value.isBlank()) "Pièce ${rooms.value.size + 1}" else newRoomName.value
                            rooms.value = rooms.value + SleepingRoom(name, newRoomCapacity.value.toIntOrNull() ?: 2)
                            newRoomName.value = ""
                            newRoomCapacity.value = "2"
                            showAddDialog.value = false
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Teal)
                    ) { Text("Ajouter") }
                },
                dismissButton = { TextButton(onClick = { showAddDialog.value = false }) { Text("Annuler") } },
                title = { Text("Nouvelle pièce", color = Color.White, fontWeight = FontWeight.Bold) },
                text = {
                    Column {
                        // The room name is free text; a blank value is replaced only when the room
                        // is added.
                        OutlinedTextField(value = newRoomName.value, onValueChange = { newRoomName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Nom") }, shape = RoundedCornerShape(10.dp), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = Color.White, focusedBorderColor = Teal, unfocusedBorderColor = Color.White.copy(alpha = 0.1f)))
                        Spacer(modifier = Modifier.height(8.dp))
                        // Every non-digit is dropped as it is typed, so the field holds only
                        // digits or nothing. Signs and decimals never reach `toIntOrNull`.
                        OutlinedTextField(value = newRoomCapacity.value, onValueChange = { newRoomCapacity.value = it.filter { c -> c.isDigit() } }, modifier = Modifier.fillMaxWidth(), label = { Text("Places") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = RoundedCornerShape(10.dp), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = Color.White, focusedBorderColor = Teal, unfocusedBorderColor = Color.White.copy(alpha = 0.1f)))
                    }
                },
                containerColor = Surface
            )
        }
    }
}
