/*
 * Shows and edits a shared music queue for one band, kept in Firestore under
 * bands/{bandId}/djQueue. A snapshot listener, registered in a DisposableEffect, mirrors the
 * collection into local state. The document with the most votes becomes the now-playing track, and
 * the rest fill the queue. Every user action writes straight to Firestore: delete to skip, field
 * increments and array changes to vote, and add for tracks typed in or generated by the AI
 * endpoint. The UI changes only when the listener delivers the next snapshot, and the device tiles
 * try to open external apps.
 */
package fr.fendaro.togezer.features.social

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Both aliases resolve to TogezerMint, so the gradients built from Violet and Mint below use one
 * hue and differ only where an alpha is applied.
 */
private val Violet = TogezerMint
private val Mint = TogezerMint

/**
 * bandId picks the Firestore collection and keys the listener. bandName is shown in the header and
 * sent as eventTitle to the playlist endpoint. onDismiss is called only by the close button.
 */
@Composable
fun DJModeScreen(bandId: String, bandName: String = "", onDismiss: () -> Unit = {}) {
    val context = LocalContext.current
    val firestore = FirebaseFirestore.getInstance()
    // Falls back when no user is signed in; this same value is what the screen writes as voter and
    // as addedByUID.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    // Written as the addedBy label on every track this screen adds, with a robot prefix for AI
    // tracks.
    val myName = FirebaseAuth.getInstance().currentUser?.displayName ?: "DJ"
    // The listener and every write below share this single path, so all of them act on the same
    // collection.
    val collPath = "bands/$bandId/djQueue"

    // Holds every track except the now-playing one, in descending vote order as delivered by the
    // listener.
    var queue by remember { mutableStateOf<List<DJTrack>>(emptyList()) }
    var currentTrack by remember { mutableStateOf<DJTrack?>(null) }
    var newTitle by remember { mutableStateOf("") }
    var newArtist by remember { mutableStateOf("") }
    // While true, the AI button is disabled and shows a spinner, which blocks a second request
    // until the first finishes.
    var generating by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on bandId, so a new band removes the old listener through onDispose and registers one
    // on the new path.
    DisposableEffect(bandId) {
        // Firestore's orderBy leaves out documents that have no votes field, so such tracks never
        // appear here.
        val registration = firestore.collection(collPath).orderBy("votes", Query.Direction.DESCENDING)
            .addSnapshotListener { snap, _ ->
                snap?.let {
                    // Documents with null data are skipped. Missing fields default to an empty
                    // string, zero votes, no voters or "medium" energy. Votes are cast as Long
                    // because Firestore returns integers as Long; any other type reads as 0.
                    val tracks = it.documents.mapNotNull { doc ->
                        val d = doc.data ?: return@mapNotNull null
                        DJTrack(doc.id, d["title"] as? String ?: "", d["artist"] as? String ?: "",
                            d["addedBy"] as? String ?: "", (d["votes"] as? Long)?.toInt() ?: 0,
                            (d["voters"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(), d["energy"] as? String ?: "medium")
                    }
                    // Example: docs with 5, 3 and 1 votes give currentTrack = the 5-vote track and
                    // queue = [3-vote, 1-vote]. When there are no tracks, both end up empty.
                    if (tracks.isNotEmpty()) {
                        currentTrack = tracks.first()
                        queue = tracks.drop(1)
                    } else {
                        currentTrack = null
                        queue = tracks
                    }
                }
            }
        // Removing the registration stops snapshot callbacks from writing into state after the
        // screen leaves composition.
        onDispose { registration.remove() }
    }

    val scrollState = rememberScrollState()
    // The whole screen scrolls as one column, and the queue is drawn with forEach, so every track
    // is composed at once.
    Column(Modifier.fillMaxSize().background(TogezerNight).verticalScroll(scrollState)) {
        // Header
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Fermer", tint = Color.White) }
            Text("🔊 DJ Mode", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            Text(bandName, color = Violet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        Column(Modifier.padding(16.dp)) {
            // NOW PLAYING
            currentTrack?.let { track ->
                Box(Modifier.fillMaxWidth().height(140.dp)
                    .background(Brush.linearGradient(listOf(Violet.copy(alpha = 0.4f), Mint.copy(alpha = 0.1f))), RoundedCornerShape(20.dp)),
                    contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("EN COURS", color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                        Text("🎵", fontSize = 32.sp)
                        Text(track.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
                        Text(track.artist, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
                        // Skipping deletes the current document for everyone. The listener then
                        // promotes the next highest-voted track.
                        TextButton(onClick = {
                            currentTrack?.let { t ->
                                firestore.collection(collPath).document(t.id).delete()
                            }
                        }) { Text("Suivant ⏭", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp) }
                    }
                }
            } ?: Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🔇", fontSize = 40.sp)
                    Text("Aucun morceau", color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }

            // DEVICES
            Spacer(Modifier.height(12.dp))
            Text("CONNECTER L'ENCEINTE", color = Color.White.copy(alpha = 0.3f), fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Because `to` groups left to right, each entry is Pair(Pair(emoji, name), color).
                // The loop destructures the outer pair, then splits the inner one.
                listOf("🟢" to "Spotify" to TogezerMint, "🔴" to "YouTube" to Color.Red, "📻" to "Cast" to Color.Gray)
                    .forEach { (emoji, c) ->
                        val (em, name) = emoji
                        Surface(Modifier.weight(1f).clickable {
                            // Only Spotify and YouTube have branches. Any exception, such as no
                            // app being able to handle the URI, is swallowed, so a tap may do
                            // nothing.
                            when (name) {
                                "Spotify" -> try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("spotify://"))) } catch (_: Exception) {}
                                "YouTube" -> try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://music.youtube.com"))) } catch (_: Exception) {}
                            }
                        }, shape = RoundedCornerShape(10.dp), color = c.copy(alpha = 0.1f)) {
                            Column(Modifier.padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                // The emoji is hidden from accessibility services, so only the
                                // name below is read aloud.
                                Text(em, modifier = Modifier.clearAndSetSemantics {}, fontSize = 18.sp)
                                Text(name, color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
            }

            // QUEUE
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text("FILE D'ATTENTE", color = Color.White.copy(alpha = 0.3f), fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                Spacer(Modifier.weight(1f))
                // The count covers waiting tracks only; the now-playing track is not included.
                Text("${queue.size} morceaux", color = Color.White.copy(alpha = 0.2f), fontSize = 10.sp)
            }
            Spacer(Modifier.height(8.dp))

            if (queue.isEmpty()) {
                Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🎶", fontSize = 28.sp)
                    Text("File vide — ajoute ou génère via l'IA !", color = Color.White.copy(alpha = 0.3f), fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                }
            } else {
                queue.forEach { track ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(10.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Vote
                        Column(Modifier.width(36.dp).clickable {
                            // The vote toggles on whether uid is in the voters list from the last
                            // snapshot. Example: votes 2 and voters [a, b]; user a taps, giving
                            // votes 1 and voters [b]. Nothing local changes until the listener
                            // delivers the update. A track that gains enough votes can overtake
                            // and become the now-playing track.
                            val ref = firestore.collection(collPath).document(track.id)
                            if (track.voters.contains(uid)) {
                                ref.update("votes", com.google.firebase.firestore.FieldValue.increment(-1), "voters", com.google.firebase.firestore.FieldValue.arrayRemove(uid))
                            } else {
                                ref.update("votes", com.google.firebase.firestore.FieldValue.increment(1), "voters", com.google.firebase.firestore.FieldValue.arrayUnion(uid))
                            }
                        }, horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Default.KeyboardArrowUp, null, modifier = Modifier.size(16.dp),
                                tint = if (track.voters.contains(uid)) Violet else Color.White.copy(alpha = 0.4f))
                            Text(track.votes.toString(), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.Black)
                        }
                        // Energy dot
                        Box(Modifier.size(6.dp).clip(CircleShape).background(
                            when (track.energy) { "high" -> Color.Red; "medium" -> TogezerGold; else -> Color.Green }
                        ))
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(track.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            // addedBy holds a display name, not the uid, so two users with the
                            // same name look the same here.
                            Text("${track.artist} · par ${track.addedBy}", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, maxLines = 1)
                        }
                    }
                }
            }

            // ADD TRACK
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = newTitle, onValueChange = { newTitle = it }, modifier = Modifier.weight(1f),
                    placeholder = { Text("Titre") }, singleLine = true, shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                        focusedBorderColor = Violet, unfocusedBorderColor = OnSurfaceMuted.copy(alpha = 0.15f)))
                OutlinedTextField(value = newArtist, onValueChange = { newArtist = it }, modifier = Modifier.width(100.dp),
                    placeholder = { Text("Artiste") }, singleLine = true, shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                        focusedBorderColor = Violet, unfocusedBorderColor = OnSurfaceMuted.copy(alpha = 0.15f)))
                // A title that is blank after trimming is ignored; the artist may be empty. A new
                // track starts with one vote, already counted for its adder, so a later tap by
                // that user removes the vote. Both fields are cleared without waiting for the
                // write to finish.
                IconButton(onClick = {
                    val t = newTitle.trim()
                    if (t.isEmpty()) return@IconButton
                    firestore.collection(collPath).add(hashMapOf(
                        "title" to t, "artist" to newArtist.trim(), "addedBy" to myName,
                        "addedByUID" to uid, "votes" to 1, "voters" to listOf(uid),
                        "energy" to "medium", "createdAt" to Timestamp.now()
                    ))
                    newTitle = ""; newArtist = ""
                }, modifier = Modifier.size(48.dp).background(Violet, RoundedCornerShape(10.dp))) {
                    Icon(Icons.Default.Add, "Ajouter", tint = Color.White)
                }
            }

            // AI Generate
            Spacer(Modifier.height(12.dp))
            // The coroutine runs in the composition's scope, so leaving the screen cancels a
            // pending request.
            Button(onClick = {
                generating = true
                scope.launch {
                    try {
                        // Mood and genre are fixed strings; only eventTitle varies, taken from
                        // bandName.
                        val body = JSONObject().apply {
                            put("mood", "fête entre amis")
                            put("genre", "varié")
                            put("eventTitle", bandName)
                        }
                        // When getOrNull yields null or the response has no playlist array, no
                        // tracks are added.
                        val result = TogezerApi.post("/api/ai/playlist", body)
                        result.getOrNull()?.optJSONArray("playlist")?.let { arr ->
                            for (i in 0 until arr.length()) {
                                // Each generated track starts with zero votes and no voters, so it
                                // ranks below tracks added by hand. optString turns a missing
                                // title or artist into an empty string, and a missing energy falls
                                // back to "medium".
                                val t = arr.getJSONObject(i)
                                firestore.collection(collPath).add(hashMapOf(
                                    "title" to t.optString("title"), "artist" to t.optString("artist"),
                                    "addedBy" to "🤖 $myName", "addedByUID" to uid,
                                    "votes" to 0, "voters" to emptyList<String>(),
                                    "energy" to t.optString("energy", "medium"),
                                    "createdAt" to Timestamp.now()
                                ))
                            }
                        }
                    } catch (_: Exception) {}
                    // Runs after both success and a caught failure, so the button becomes usable
                    // again either way.
                    generating = false
                }
            }, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !generating,
                shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                contentPadding = PaddingValues(0.dp)) {
                // The transparent container and zero content padding let this gradient Box fill
                // the whole button.
                Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Violet, Mint)), RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center) {
                    if (generating) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text("🤖 Générer une playlist IA", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}
