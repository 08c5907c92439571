/*
 * Shows which group members are sharing a position toward a destination, with each one's distance
 * and ETA or an arrived mark. A DisposableEffect opens Firestore snapshot listeners on active
 * locationShares documents for the members' ids. membreLive turns each document into a LiveMember
 * or drops it, and the merged list in the live state drives the Column below. The listeners are
 * removed when the screen leaves composition or when members changes, and a change opens new ones.
 */
package fr.fendaro.togezer.features.guidance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import java.util.Locale

private val BG = TogezerNight
private val Green = TogezerMint
private val Violet = TogezerMint

/**
 * Suivi live du groupe : parmi les [members] (uid, nom), ceux qui partagent leur position
 * (locationShares actifs et non expirés, voir LocationSharingStore), leur distance et leur ETA
 * jusqu'à la destination ; arrivé à moins de 100 m.
 */
@Composable
fun LiveGroupTrackingScreen(destLat: Double, destLng: Double, destName: String, members: List<Pair<String, String>>, onDismiss: () -> Unit) {
    // Written from snapshot listener callbacks. Each assignment replaces the whole list and
    // recomposes the screen.
    var live by remember { mutableStateOf<List<LiveMember>>(emptyList()) }
    // Keyed on members only: a list with different content removes every listener and opens new
    // ones.
    DisposableEffect(members) {
        // A uid listed twice keeps the last name given, and the keys become unique before
        // chunking.
        val noms = members.toMap()
        // Each chunk's listener overwrites only its own slot. For example, 65 members give slots
        // 0, 1 and 2 with results for 30, 30 and 5 members. A null snapshot empties that slot.
        val parMorceau = HashMap<Int, List<LiveMember>>()
        // whereIn takes at most 30 values: one listener per 30 members.
        val ecoutes = noms.keys.toList().chunked(30).mapIndexed { i, morceau ->
            FirebaseFirestore.getInstance().collection("locationShares").whereIn("userID", morceau).whereEqualTo("isActive", true)
                .addSnapshotListener { snap, _ ->
                    parMorceau[i] = snap?.documents.orEmpty().mapNotNull { membreLive(it, noms, destLat, destLng) }
                    // A member with several sessions shows the latest one.
                    live = parMorceau.values.flatten().sortedByDescending { it.updatedAt }.distinctBy { it.uid }
                }
        }
        // Removing each registration stops Firestore callbacks from writing to live after the
        // effect ends.
        onDispose { ecoutes.forEach { it.remove() } }
    }

    Column(Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("📡 Suivi live", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Text("→ $destName", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
        // Also shown until the first snapshot arrives, and when every share has expired or lacks a
        // position.
        if (live.isEmpty()) Text("Personne ne partage sa position pour l'instant.", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
        live.forEach { m ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.05f)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${m.modeEmoji} ${m.name}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (m.hasArrived) Text("✅ Arrivé·e", color = Green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    else Text("${distance(m.distanceTo(destLat, destLng))} · ${m.etaTo(destLat, destLng)}", color = m.modeColor, fontSize = 13.sp)
                }
            }
        }
        TextButton(onClick = onDismiss) { Text("Fermer", color = Violet) }
    }
}

/** The member of a live sharing session, or null when it has expired or its position is missing. */
private fun membreLive(doc: DocumentSnapshot, noms: Map<String, String>, destLat: Double, destLng: Double): LiveMember? {
    // A document with no userID, no expiresAt, or no latitude or longitude is dropped.
    val uid = doc.getString("userID") ?: return null
    // An expiry equal to the current time already counts as expired. Expiry is only checked when a
    // snapshot arrives.
    if ((doc.getTimestamp("expiresAt") ?: return null) <= Timestamp.now()) return null
    // The caller's name wins unless it is blank, then the document's userName, then empty text.
    // updatedAt falls back to startedAt, then 0, so an undated session loses when the latest one
    // per member is picked.
    val m = LiveMember(
        uid = uid, name = noms[uid]?.ifBlank { null } ?: doc.getString("userName") ?: "",
        latitude = doc.getDouble("latitude") ?: return null, longitude = doc.getDouble("longitude") ?: return null,
        mode = doc.getString("mode") ?: "", speed = doc.getDouble("speed") ?: 0.0, hasArrived = false,
        updatedAt = (doc.getTimestamp("updatedAt") ?: doc.getTimestamp("startedAt"))?.toDate()?.time ?: 0L,
    )
    // Arrival is inclusive: exactly 100.0 m counts as arrived.
    return m.copy(hasArrived = m.distanceTo(destLat, destLng) <= 100.0)
}

/**
 * Below 1000 m the metres are truncated, so 999.9 gives "999 m". From 1000 m the value is in
 * kilometres with one decimal and a French comma, so 1234 gives "1,2 km".
 */
private fun distance(metres: Double): String =
    if (metres < 1000) "${metres.toInt()} m" else String.format(Locale.FRANCE, "%.1f km", metres / 1000)
