/*
 * Shows a live room for one band, stored in Firestore under salons/{bandId}. A DisposableEffect
 * marks the current user as present in the members subcollection. It also registers two snapshot
 * listeners that overwrite the members and messages state, and each change recomposes the header
 * count, the member row and the chat tab. Sending a message only adds a chat document, and the
 * chat listener is what brings it onto the screen. Leaving the composition, or changing bandId,
 * marks the user offline and removes both listeners. The map, wall and plan tabs show fixed
 * content.
 */
package fr.fendaro.togezer.features.social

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
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight

/**
 * Accent colour for the selected tab, the chat initials, the focused input border and the send
 * button.
 */
private val Violet = TogezerMint

/**
 * Takes the band's document id and display name, and calls onDismiss from the close button.
 * Firestore presence and listeners are tied to this composable's time in the composition.
 */
@Composable
fun VirtualSalonScreen(
    bandId: String,
    bandName: String = "",
    onDismiss: () -> Unit = {}
) {
    val db = FirebaseFirestore.getInstance()
    val myUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    // Falls back to "Ami" when the signed-in user has no display name. That name is stored on both
    // the member document and every message sent.
    val myName = FirebaseAuth.getInstance().currentUser?.displayName ?: "Ami"
    val avatars = listOf("😎", "🤠", "👾", "🦊", "🐱", "🦁", "🐸", "🦋", "🌸", "⭐")
    // Picks an avatar from the uid hash: it takes the absolute value, then the remainder modulo
    // the ten avatars. For example, a hash of -23 becomes 23, and 23 % 10 = 3 selects "🦊". The
    // same uid therefore gets the same avatar on every visit.
    val myAvatar = avatars[myUid.hashCode().let { if (it < 0) -it else it } % avatars.size]

    // Replaced wholesale by the members listener on every snapshot, never edited item by item.
    var members by remember { mutableStateOf<List<SalonMember>>(emptyList()) }
    var messages by remember { mutableStateOf<List<SalonMessage>>(emptyList()) }
    var inputText by remember { mutableStateOf("") }
    // Holds one of the keys "map", "wall", "chat" or "plan". These must match both the label
    // mapping in the tab row and the branches of the content when.
    var activeTab by remember { mutableStateOf("map") }

    // ── Join & listen ───────────────────────────────────
    DisposableEffect(bandId) {
        // Merge write, so fields other than these five on an existing member document are kept.
        // Each join refreshes isOnline to true and lastSeen to the current client time.
        db.collection("salons").document(bandId)
            .collection("members").document(myUid)
            .set(hashMapOf("uid" to myUid, "name" to myName, "emoji" to myAvatar,
                        "isOnline" to true, "lastSeen" to Timestamp.now()), SetOptions.merge())

        // Snapshot errors are ignored. A null snapshot leaves the previous list in place, and
        // documents without data are dropped.
        val membersReg = db.collection("salons").document(bandId)
            .collection("members")
            .addSnapshotListener { snap, _ ->
                if (snap != null) {
                    // The sort is stable, so online members come first and each group keeps the
                    // snapshot's document order. Missing fields fall back to "?", "😎" and offline.
                    members = snap.documents.mapNotNull { doc ->
                        val m = doc.data ?: return@mapNotNull null
                        SalonMember(
                            id = doc.id,
                            name = m["name"] as? String ?: "?",
                            emoji = m["emoji"] as? String ?: "😎",
                            isOnline = m["isOnline"] as? Boolean ?: false
                        )
                    }.sortedByDescending { it.isOnline }
                }
            }

        // The query orders by createdAt ascending and then takes the last 50, so it keeps the 50
        // latest messages, still listed oldest first.
        val chatReg = db.collection("salons").document(bandId)
            .collection("chat").orderBy("createdAt", Query.Direction.ASCENDING)
            .limitToLast(50)
            .addSnapshotListener { snap, _ ->
                if (snap != null) {
                    // Each message time is formatted as hours and minutes in the device's local
                    // zone, so 9:05 shows as "09:05". A message without a Timestamp in createdAt
                    // gets an empty time.
                    messages = snap.documents.mapNotNull { doc ->
                        val m = doc.data ?: return@mapNotNull null
                        SalonMessage(
                            id = doc.id,
                            name = m["name"] as? String ?: "?",
                            text = m["text"] as? String ?: "",
                            time = (m["createdAt"] as? Timestamp)?.toDate()?.let { d ->
                                String.format("%02d:%02d", d.hours, d.minutes)
                            } ?: ""
                        )
                    }
                }
            }

        // Only isOnline is overwritten, through merge. The member document with its name and emoji
        // stays, and the user keeps appearing in the row with a grey dot. The listeners are
        // removed after the write is issued, so neither keeps updating state after this screen is
        // gone.
        onDispose {
            db.collection("salons").document(bandId).collection("members").document(myUid)
                .set(mapOf("isOnline" to false), SetOptions.merge())
            membersReg.remove(); chatReg.remove()
        }
    }

    fun sendMessage() {
        val t = inputText.trim(); if (t.isEmpty()) return
        db.collection("salons").document(bandId).collection("chat")
            .add(hashMapOf("uid" to myUid, "name" to myName, "text" to t, "createdAt" to Timestamp.now()))
        inputText = ""
    }

    // A single scroll state serves the content column of every tab, so the scroll offset is not
    // kept per tab.
    val scrollState = rememberScrollState()

    // ── UI ───────────────────────────────────────────────
    Column(modifier = Modifier.fillMaxSize().background(TogezerNight)) {

        // Header
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only reports the dismissal. The effect's cleanup runs when the caller removes this
            // screen from the composition.
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Close", tint = Color.White) }
            Text("🥽 $bandName", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            Box(Modifier.size(8.dp).clip(CircleShape).background(Color.Green))
            Spacer(Modifier.width(4.dp))
            // Counts online members from the latest snapshot, so it updates with every member
            // change.
            Text("${members.count { it.isOnline }}", color = Color.White.copy(0.6f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        // Members row
        LazyRow(
            Modifier.background(Color.White.copy(0.03f)).padding(vertical = 10.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each member shows an emoji in a tinted circle and a small dot below it, green when
            // online and grey otherwise.
            items(members) { m ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier.size(40.dp).clip(CircleShape)
                            .background(if (m.isOnline) Color.Green.copy(0.15f) else Color.White.copy(0.05f)),
                        contentAlignment = Alignment.Center
                    ) { Text(m.emoji, fontSize = 20.sp) }
                    Box(Modifier.size(6.dp).clip(CircleShape)
                        .background(if (m.isOnline) Color.Green else Color.Gray))
                }
            }
        }

        // Tabs
        Row(
            Modifier.fillMaxWidth().background(Color.White.copy(0.04f)),
            verticalAlignment = Alignment.Top
        ) {
            // Each display label is mapped to its state key. Any label other than the first three
            // maps to "plan".
            listOf("🗺️" to "Carte", "🎨" to "Mur", "💬" to "Chat", "📋" to "Plan").forEach { (em, label) ->
                val tabKey = when (label) { "Carte" -> "map"; "Mur" -> "wall"; "Chat" -> "chat"; else -> "plan" }
                Surface(
                    modifier = Modifier.weight(1f).clickable { activeTab = tabKey },
                    color = if (activeTab == tabKey) Violet.copy(0.2f) else Color.Transparent
                ) {
                    Column(Modifier.padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Clears the emoji's semantics, so screen readers announce only the text
                        // label of each tab.
                        Text(em, fontSize = 18.sp, modifier = Modifier.clearAndSetSemantics { })
                        Text(label, color = if (activeTab == tabKey) Color.White else Color.White.copy(0.3f),
                            fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Tab content
        Column(Modifier.weight(1f).verticalScroll(scrollState).padding(16.dp)) {
            // The when has no else branch, so a key outside the four known ones renders an empty
            // content area.
            when (activeTab) {
                "map" -> {
                    Text("🗺️ Carte du voyage", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(12.dp))
                    Box(
                        Modifier.fillMaxWidth().height(250.dp)
                            .background(Brush.linearGradient(listOf(Color.Blue.copy(0.15f), Color.Cyan.copy(0.05f))), RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("🌍", fontSize = 48.sp)
                            Text("Carte interactive du voyage", color = Color.White.copy(0.6f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("Épingle, vote, planifie ensemble", color = Color.White.copy(0.3f), fontSize = 12.sp)
                        }
                    }
                }
                "chat" -> {
                    // Shown until the first chat snapshot delivers at least one message.
                    if (messages.isEmpty()) {
                        Column(Modifier.fillMaxWidth().padding(30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("💬", fontSize = 32.sp)
                            Text("Lance la conversation !", color = Color.White.copy(0.4f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    } else {
                        // Messages are drawn in a plain Column inside the scrolling area, oldest
                        // at the top. Their number is bounded by the query's limit of 50.
                        messages.forEach { msg ->
                            Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                                // Uses the first character of the sender name as an avatar. A
                                // missing name has already become "?" in the listener.
                                Text(
                                    msg.name.take(1),
                                    Modifier.size(28.dp).background(Violet.copy(0.3f), CircleShape)
                                        .wrapContentSize(Alignment.Center),
                                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold
                                )
                                Spacer(Modifier.width(8.dp))
                                Column {
                                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        Text(msg.name, color = Color.White.copy(0.7f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        Text(msg.time, color = Color.White.copy(0.2f), fontSize = 9.sp)
                                    }
                                    Text(msg.text, color = Color.White, fontSize = 14.sp)
                                }
                            }
                        }
                    }
                }
                "plan" -> {
                    Text("📋 Planifier ensemble", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(12.dp))
                    // The infix to is left-associative, so each entry is ((icon to title) to
                    // description). The lambda destructures it into the inner pair and the
                    // description, then splits the pair into icon and title.
                    listOf(
                        "📅" to "Choisir une date" to "Vote pour la meilleure date",
                        "📍" to "Choisir un lieu" to "Propose et vote",
                        "💰" to "Définir le budget" to "Estime les coûts",
                        "🚗" to "Organiser le transport" to "Qui conduit ?"
                    ).forEach { (data, desc) ->
                        val (icon, title) = data
                        // Each card is drawn with a trailing chevron but has no click handler.
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp)
                                .background(Color.White.copy(0.04f), RoundedCornerShape(12.dp)).padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(icon, fontSize = 22.sp)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text(desc, color = Color.White.copy(0.4f), fontSize = 11.sp)
                            }
                            Icon(Icons.Default.ChevronRight, null, Modifier.size(14.dp), tint = Color.White.copy(0.2f))
                        }
                    }
                }
                "wall" -> {
                    Text("🎨 Mur Vivant", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(12.dp))
                    // Static placeholder text; nothing on this tab reads Firestore.
                    Text("Le Living Wall de ta bande s'affiche ici", color = Color.White.copy(0.5f), fontSize = 13.sp)
                }
            }
        }

        // Input bar
        Row(
            Modifier.fillMaxWidth().background(Color.White.copy(0.03f)).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Single-line input whose text lives in inputText. It defines no keyboard action, so
            // messages are sent only through the button.
            OutlinedTextField(
                value = inputText, onValueChange = { inputText = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Message...", color = OnSurfaceMuted) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    focusedBorderColor = Violet, unfocusedBorderColor = OnSurfaceMuted.copy(alpha = 0.15f))
            )
            Spacer(Modifier.width(8.dp))
            // The send button is tinted with the accent colour. It calls sendMessage, which
            // ignores blank input.
            IconButton(
                onClick = { sendMessage() },
                modifier = Modifier.size(38.dp).background(Violet, RoundedCornerShape(10.dp))
            ) { Icon(Icons.Default.Send, "Send", tint = Color.White, modifier = Modifier.size(16.dp)) }
        }
    }
}

@Composable private fun closeIconLambda() { val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, null, tint = OnSurfaceMuted) }
}

@Composable private fun messageHintLambda() { val hint: @Composable () -> Unit = { Text("Message...", color = OnSurfaceMuted.copy(alpha = 0.4f)) }
}

@Composable private fun sendIconLambda() { val sendIcon: @Composable () -> Unit = { Icon(Icons.Default.Send, null, Modifier.size(16.dp), tint = Color.White) }
}
