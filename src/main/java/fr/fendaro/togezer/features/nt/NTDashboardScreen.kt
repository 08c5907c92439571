/*
 * Shows one private event as a read-only dashboard and lets the user edit it in a full-screen
 * dialog. NTDashboardScreen reads the event document from Firestore into local Compose state, then
 * builds a header, info, places, invitees and activity counts from that state. SectionCard,
 * InfoRow and StatBadge are the layout pieces it fills. The showEdit flag both shows the editor
 * dialog and keys the load effect, so opening or closing the editor reads the document again.
 * Missing fields fall back to defaults, and a failed read ends loading with a toast.
 */
package fr.fendaro.togezer.features.nt

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.features.extra.NTEditScreen
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Renders the event whose document id in "privateEvents" is ntId. onDismiss is called only by the
 * close button in the top bar; closing the editor dialog leaves this screen open.
 */
@Composable
fun NTDashboardScreen(ntId: String, onDismiss: () -> Unit) {
    val db = FirebaseFirestore.getInstance()
    val context = LocalContext.current
    // These initial values match the fallbacks used in the load below, so a field absent from the
    // document looks the same as one not yet loaded.
    var title by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("") }
    var kindEmoji by remember { mutableStateOf("💍") }
    var themeColor by remember { mutableStateOf("#6C5CE7") }
    var startDate by remember { mutableStateOf<Timestamp?>(null) }
    var endDate by remember { mutableStateOf<Timestamp?>(null) }
    var status by remember { mutableStateOf("draft") }
    var places by remember { mutableStateOf<List<NTPlaceUI>>(emptyList()) }
    var invitees by remember { mutableStateOf<List<NTInviteeUI>>(emptyList()) }
    // Starts true and is only ever set to false, so the spinner appears on the first load only;
    // reloads after editing keep the current content on screen.
    var loading by remember { mutableStateOf(true) }
    var showEdit by remember { mutableStateOf(false) }
    // Remembered so the formatter is built once per composition; it prints the day without padding
    // and the full French month name.
    val fmt = remember { SimpleDateFormat("d MMMM yyyy", Locale.FRANCE) }

    // Keyed on ntId, so a new id cancels the running load and fetches again, and on the editor, so
    // what it saved shows once it closes. The fields are not reset first, so the previous values
    // stay on screen until the new document arrives.
    LaunchedEffect(ntId, showEdit) {
        try {
            // Suspends until Firestore answers; any fields the document lacks take the defaults on
            // the following lines.
            val doc = db.collection("privateEvents").document(ntId).get().await()
            title = doc.getString("title") ?: ""
            kind = doc.getString("kind") ?: ""
            kindEmoji = doc.getString("kindEmoji") ?: "💍"
            themeColor = doc.getString("themeColor") ?: "#6C5CE7"
            startDate = doc.getTimestamp("startDate")
            endDate = doc.getTimestamp("endDate")
            status = doc.getString("status") ?: "draft"
            // A missing or non-list field gives no places. Every entry must be a map, otherwise
            // the cast throws and the generic catch below shows the toast. In that case title,
            // kind and the other fields assigned above keep their new values, while places keeps
            // its old one.
            places = (doc.get("places") as? List<*> ?: emptyList<Any>()).map { p ->
                val m = p as Map<*, *>
                NTPlaceUI(m["name"] as? String ?: "", m["address"] as? String ?: "")
            }
            invitees = (doc.get("invitees") as? List<*> ?: emptyList<Any>()).map { p ->
                val m = p as Map<*, *>
                // The name comes from "name", then "displayName", then an empty string; rsvp
                // defaults to "pending".
                NTInviteeUI(
                    m["name"] as? String ?: m["displayName"] as? String ?: "",
                    m["email"] as? String ?: "",
                    m["rsvp"] as? String ?: "pending"
                )
            }
            loading = false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The spinner still ends on failure, so the screen shows whatever values it already
            // holds, or the defaults.
            loading = false
            Toast.makeText(context, "Impossible de charger l'événement", Toast.LENGTH_LONG).show()
        }
    }

    // parseColor throws on a string it cannot read, such as an empty one, and the accent then
    // falls back to TogezerViolet. With the default "#6C5CE7", the parse succeeds.
    val accent = try { Color(android.graphics.Color.parseColor(themeColor)) } catch (_: Exception) { TogezerViolet }
    // A status outside the four known values is shown as stored, so "archived" would appear as
    // "archived".
    val statusLabel = when (status) { "draft" -> "Brouillon"; "open" -> "Ouvert"; "confirmed" -> "Confirmé"; "closed" -> "Clôturé"; else -> status }

    // The top bar title shows the emoji before the title, but its semantics are replaced so
    // accessibility services read only the title text.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$kindEmoji $title", fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.clearAndSetSemantics { contentDescription = title }) },
                actions = {
                    IconButton(onClick = { showEdit = true }, content = `ComposableSingletons$NTDashboardScreenKt`.editIcon)
                    IconButton(onClick = onDismiss, content = `ComposableSingletons$NTDashboardScreenKt`.closeIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground)
            )
        },
        containerColor = BackgroundDark
    ) { padding ->
        if (loading) {
            // Until the first load completes, the accent comes from the default themeColor, so the
            // spinner is tinted with that color.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).background(BackgroundDark),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                item {
                    Surface(shape = RoundedCornerShape(16.dp), color = accent.copy(alpha = 0.1f)) {
                        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(kindEmoji, fontSize = 48.sp)
                            Spacer(Modifier.height(8.dp))
                            Text(title, color = OnBackground, fontSize = 22.sp, fontWeight = FontWeight.Black)
                            // Only the first character is uppercased, so "mariage" becomes
                            // "Mariage"; an empty kind stays empty.
                            Text(kind.replaceFirstChar { it.uppercase() }, color = accent, fontSize = 13.sp)
                            Spacer(Modifier.height(6.dp))
                            Surface(shape = RoundedCornerShape(12.dp), color = accent.copy(alpha = 0.2f)) {
                                Text(statusLabel, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                item {
                    SectionCard("Infos", accent) {
                        // Each date row appears only when its Timestamp is present; toDate
                        // converts it for the French formatter.
                        startDate?.let { InfoRow("📅", "Date", fmt.format(it.toDate())) }
                        endDate?.let { InfoRow("📅", "Fin", fmt.format(it.toDate())) }
                        InfoRow("🏷️", "Type", kind.replaceFirstChar { it.uppercase() })
                    }
                }

                item {
                    SectionCard("Lieux (${places.size})", accent) {
                        // An empty list shows a placeholder line instead of rows; the count in the
                        // card title still shows 0.
                        if (places.isEmpty()) Text("Aucun lieu ajouté", color = OnSurfaceMuted, fontSize = 12.sp)
                        else places.forEach { p ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                                Text("📍", fontSize = 14.sp)
                                Spacer(Modifier.width(8.dp))
                                // The address line is drawn only when it has non-blank text, so
                                // the row shrinks to the name alone.
                                Column { Text(p.name, color = OnBackground, fontSize = 14.sp); if (p.address.isNotBlank()) Text(p.address, color = OnSurfaceMuted, fontSize = 10.sp) }
                            }
                        }
                    }
                }

                item {
                    SectionCard("Invités (${invitees.size})", accent) {
                        // RSVP "yes" is shown in mint with ✓ and "no" in the error color with ✕.
                        // Any other value, including the default "pending", is muted with ⏳.
                        if (invitees.isEmpty()) Text("Aucun invité", color = OnSurfaceMuted, fontSize = 12.sp)
                        else invitees.forEach { inv ->
                            val rsvpColor = when (inv.rsvp) { "yes" -> TogezerMint; "no" -> Error; else -> OnSurfaceMuted }
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(28.dp).clip(CircleShape).background(accent.copy(alpha = 0.15f)), Alignment.Center) {
                                    // The avatar shows the first character of the name,
                                    // uppercased, or "?" when the name is empty.
                                    Text(inv.name.firstOrNull()?.uppercase() ?: "?", color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.width(8.dp))
                                // The weight makes the name take the remaining width, which pushes
                                // the RSVP mark to the right edge.
                                Text(inv.name, color = OnBackground, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                Text(when (inv.rsvp) { "yes" -> "✓"; "no" -> "✕"; else -> "⏳" }, color = rsvpColor)
                            }
                        }
                    }
                }

                item {
                    SectionCard("Activité", accent) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            StatBadge("📨", "${invitees.size}", "Invités")
                            // Only an exact "yes" counts as confirmed. With three invitees
                            // answering yes, no and pending, the badges read 3 invitees and 1
                            // confirmed.
                            StatBadge("✓", "${invitees.count { it.rsvp == "yes" }}", "Confirmés")
                            StatBadge("📍", "${places.size}", "Lieux")
                        }
                    }
                }

                item {
                    // Opens the same editor as the pencil in the top bar.
                    Button(
                        onClick = { showEdit = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        contentPadding = PaddingValues(0.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    Brush.linearGradient(listOf(accent, accent.copy(alpha = 0.7f))),
                                    RoundedCornerShape(12.dp)
                                )
                                .padding(vertical = 14.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("✏️ Modifier", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                item(content = `ComposableSingletons$NTDashboardScreenKt`.bottomSpacer)
            }
        }
    }

    // Full-screen dialog: the platform width limit and window insets are turned off so the editor
    // can size itself. Closing it reads the document again (the effect above).
    if (showEdit) {
        Dialog(
            onDismissRequest = { showEdit = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // The editor gets the same id. Its onDismiss only hides the dialog, and that change in
            // showEdit restarts the load effect.
            NTEditScreen(ntId = ntId, onDismiss = { showEdit = false })
        }
    }
}

/**
 * A card with a faint white fill over the dark background. The title is drawn in the given color
 * at 70% alpha, and the content lambda is laid out in the same column below it.
 */
@Composable
private fun SectionCard(title: String, color: Color, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.04f)) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text(title, color = color.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
            content()
        }
    }
}

/**
 * One label and value line. The label takes all the free width, so the value sits against the
 * right edge and the emoji stays top-aligned when text wraps.
 */
@Composable
private fun InfoRow(emoji: String, label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(emoji, fontSize = 14.sp)
        Spacer(Modifier.width(8.dp))
        Text(label, color = OnSurfaceMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = OnBackground, fontSize = 13.sp)
    }
}

/**
 * A small tile showing an emoji beside a bold value, with a tiny muted label underneath. Activité
 * places three of these side by side, 12 dp apart.
 */
@Composable
private fun StatBadge(emoji: String, value: String, label: String) {
    Surface(shape = RoundedCornerShape(10.dp), color = Color.White.copy(alpha = 0.06f)) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                Text(emoji, fontSize = 14.sp)
                Text(value, color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Text(label, color = OnSurfaceMuted, fontSize = 9.sp)
        }
    }
}
