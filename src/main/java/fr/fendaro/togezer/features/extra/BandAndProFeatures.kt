/*
 * Three Compose screens for band features, two of them backed by Firestore. BandMoodScreen loads
 * the current week's mood documents for one band, writes the user's own pick and shows who posted
 * what. BandWrappedScreen steps through six stat slides as the user taps. MemoryCapsuleScreen
 * loads one capsule document for the current user and event. The two Firestore screens load once
 * per key inside LaunchedEffect and rethrow CancellationException; any other error is swallowed
 * and leaves the state as it was.
 */
package fr.fendaro.togezer.features.extra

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerMintDim
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Calendar
import java.util.Locale

// BAND MOOD
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BandMoodScreen(
    bandId: String,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val db = FirebaseFirestore.getInstance()
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    val userName = FirebaseAuth.getInstance().currentUser?.displayName ?: ""
    // Raw document maps, read later with safe casts so that missing or wrongly typed fields fall
    // back to placeholders.
    var moods by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    var myMood by remember { mutableStateOf<String?>(null) }
    // The emoji is the value stored and compared against myMood; the label is only shown and saved
    // alongside it.
    val moodOptions = listOf(
        "😊" to "Content", "🥳" to "Excité", "😴" to "Fatigué", "🤔" to "Pensif",
        "😎" to "Chill", "🥰" to "Amoureux", "😤" to "Motivé", "🌧️" to "Meh"
    )

    // Keyed on bandId, so it reruns when the band changes; moods is not cleared first and keeps
    // the previous band's list until the new query succeeds.
    LaunchedEffect(bandId) {
        // Moves today's calendar to the Monday of the current French-locale week and formats it as
        // the year, a literal W and the two-digit week number, e.g. a date in week 7 gives the
        // year followed by -W07.
        val weekId = java.text.SimpleDateFormat("yyyy-'W'ww", Locale.FRANCE)
            .format(Calendar.getInstance(Locale.FRANCE).apply { set(Calendar.DAY_OF_WEEK, Calendar.MONDAY) }.time)
        // Both filters are equality matches on single values, so only documents whose bandIds
        // string equals this bandId exactly are returned.
        val snap = try {
            db.collection("weekendMood")
                .whereEqualTo("bandIds", bandId)
                .whereEqualTo("weekId", weekId)
                .get().await()
        } catch (e: Exception) {
            // Cancellation must propagate so the effect stops when the key changes or the screen
            // leaves composition; other failures just keep the old state.
            if (e is CancellationException) throw e
            return@LaunchedEffect
        }
        // Documents with no data become empty maps, which render below as "?" with a blank name.
        moods = snap.documents.map { d -> d.data ?: emptyMap() }
        // Takes the first document whose uid matches; a missing or non-string emoji gives null, so
        // no option is highlighted.
        myMood = moods.firstOrNull { it["uid"] == uid }?.get("emoji") as? String
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("🤙 Mood du weekend", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BackgroundDark, titleContentColor = OnBackground
                )
            )
        },
        containerColor = BackgroundDark
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(20.dp)) {
            Text("Comment tu te sens ce weekend ?", color = OnBackground, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))

            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(moodOptions) { (emoji, label) ->
                    val isMe = myMood == emoji
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = if (isMe) TogezerMintDim else Color.White.copy(alpha = 0.06f),
                        modifier = Modifier.clickable {
                            // Recomputed at tap time with the same formula as the loader; the two
                            // must stay identical or written moods will not match the query.
                            val weekId = java.text.SimpleDateFormat("yyyy-'W'ww", Locale.FRANCE)
                                .format(Calendar.getInstance(Locale.FRANCE).apply { set(Calendar.DAY_OF_WEEK, Calendar.MONDAY) }.time)
                            scope.launch {
                                try {
                                    // The id depends only on uid and week, so each user has one
                                    // mood document per week and set replaces it; posting from
                                    // another band's screen the same week overwrites bandIds too.
                                    db.collection("weekendMood").document("${uid}_${weekId}").set(
                                        mapOf("uid" to uid, "displayName" to userName, "emoji" to emoji,
                                              "label" to label, "weekId" to weekId, "bandIds" to bandId,
                                              "updatedAt" to com.google.firebase.Timestamp.now())
                                    ).await()
                                } catch (e: Exception) {
                                    if (e is CancellationException) throw e
                                    return@launch
                                }
                                // Updated only after the write succeeds; the moods list is not
                                // reloaded, so the band section does not show the new pick until
                                // the effect runs again.
                                myMood = emoji
                            }
                        }
                    ) {
                        Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(emoji, fontSize = 28.sp)
                            Text(label, color = if (isMe) TogezerMint else OnSurfaceMuted, fontSize = 9.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            Text("MOOD DE LA BANDE", color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 10.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))

            // Plain forEach inside the Column, so every mood row is composed at once rather than
            // lazily.
            moods.forEach { mood ->
                Row(modifier = Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(mood["emoji"] as? String ?: "?", fontSize = 20.sp)
                    Spacer(Modifier.width(8.dp))
                    Text(mood["displayName"] as? String ?: "", color = OnBackground, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Shown both when nobody posted and when the load failed, since both leave moods
            // empty.
            if (moods.isEmpty()) {
                Text("Personne n'a encore posté son mood.", color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 13.sp)
            }
        }
    }
}

// BAND WRAPPED
@Composable
fun BandWrappedScreen(
    bandName: String,
    stats: BandWrappedStats,
    onDismiss: () -> Unit
) {
    // Index into slides, from 0 to slides.size - 1; it is not keyed to stats, so it keeps its
    // value if stats change while shown.
    var currentSlide by remember { mutableStateOf(0) }
    // Rebuilt on each recomposition from stats; the order here is the order shown and the last
    // entry is the one whose tap dismisses.
    val slides = listOf(
        Pair("🎉", "${stats.totalEvents} plans ensemble en ${stats.year}"),
        Pair("📸", "${stats.totalPhotos} photos de souvenirs"),
        Pair("💬", "${stats.totalMessages} messages échangés"),
        Pair("📍", "Lieu préféré : ${stats.topPlace}"),
        Pair("👑", "MVP organisateur : ${stats.topOrganizer}"),
        Pair("🔥", "${stats.longestStreak} semaines d'affilée avec un plan")
    )

    Box(
        modifier = Modifier.fillMaxSize().background(brush = Brush.linearGradient(listOf(TogezerMint, TogezerPink))).clickable {
            // A tap anywhere advances; on the last slide (index 5 of 6) it calls onDismiss
            // instead, so currentSlide never goes past the last index used below.
            if (currentSlide < slides.size - 1) currentSlide++ else onDismiss()
        },
        contentAlignment = Alignment.Center
    ) {
        Column(modifier = Modifier.padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            val slide = slides[currentSlide]

            // The band name and year header appear only on the first slide.
            if (currentSlide == 0) {
                Text(bandName, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("WRAPPED ${stats.year}", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(40.dp))
            }

            Text(slide.first, fontSize = 72.sp)
            Spacer(Modifier.height(20.dp))
            Text(slide.second, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)

            Spacer(Modifier.height(40.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // One dot per slide: the current one is larger, earlier and current ones are solid
                // white, later ones are dimmed; e.g. at slide 2, dots 0–2 are white, dot 2 is
                // 10dp, dots 3–5 are translucent.
                slides.indices.forEach { i ->
                    Box(
                        modifier = Modifier
                            .size(if (i == currentSlide) 10.dp else 6.dp)
                            .clip(CircleShape)
                            .background(if (i <= currentSlide) Color.White else Color.White.copy(alpha = 0.3f))
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // The hint matches the tap behaviour above, switching to "close" on the last slide.
            Text(if (currentSlide < slides.size - 1) "Tap pour continuer →" else "Tap pour fermer", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
        }
    }
}

// MEMORY CAPSULE
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemoryCapsuleScreen(
    eventId: String,
    onDismiss: () -> Unit
) {
    val db = FirebaseFirestore.getInstance()
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    // Stays null when the document is still loading, does not exist or failed to load, and all
    // three show the same empty state.
    var capsule by remember { mutableStateOf<Map<String, Any>?>(null) }
    val fmt = remember { java.text.SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE) }

    LaunchedEffect(eventId) {
        val snap = try {
            // One capsule per event and user, addressed directly by the combined id rather than
            // queried.
            db.collection("memoryCapsules")
                .document("${eventId}_${uid}").get().await()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return@LaunchedEffect
        }
        // Assigned only when the document exists, so a missing capsule leaves the empty state in
        // place.
        if (snap.exists()) capsule = snap.data
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("💊 Capsule mémoire", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = null) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground)
            )
        },
        containerColor = BackgroundDark
    ) { padding ->
        val data = capsule
        // Reads the local copy taken just above, because a delegated var cannot be smart-cast to
        // non-null.
        if (data == null) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("💊", fontSize = 64.sp)
                    Spacer(Modifier.height(12.dp))
                    Text("Pas de capsule disponible", color = OnSurfaceMuted, fontSize = 15.sp)
                    Text("La capsule arrive 30 jours après l'event !", color = OnSurfaceMuted.copy(alpha = 0.4f), fontSize = 12.sp)
                }
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                item {
                    // Safe casts keep a missing or non-string title from throwing; it renders as
                    // an empty line.
                    Text(data["eventTitle"] as? String ?: "", color = OnBackground, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                }
                item {
                    // placeName is interpolated without a cast, so a non-string value is shown
                    // through its toString.
                    Text("📍 ${data["placeName"] ?: ""}", color = OnSurfaceMuted, fontSize = 13.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                }
                item {
                    Surface(shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.04f)) {
                        // The recap is shown as one block of text inside a tinted rounded card; an
                        // absent or non-string recap leaves the card empty.
                        Text(data["recap"] as? String ?: "", color = OnBackground.copy(alpha = 0.8f), fontSize = 14.sp, lineHeight = 22.sp, modifier = Modifier.padding(16.dp))
                    }
                }
            }
        }
    }
}
