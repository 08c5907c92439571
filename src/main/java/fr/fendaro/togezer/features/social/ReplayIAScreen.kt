/*
 * Builds a narrated slideshow screen from an event's photos: a tap on Générer sends a prompt built
 * from the event details to the backend and stores the returned recap as the narration. The
 * narration, the request-in-progress flag, the play flag, the current slide index and the chosen
 * aspect-ratio key are all remembered state, and the LazyColumn adds or drops items as they
 * change. A LaunchedEffect keyed on the play flag moves the slide index forward on a timer and
 * clears the flag at the end. Only a non-blank narration brings up the Play and Share items, and
 * the preview appears once there is a narration or while playing. Sharing sends only the narration
 * text through an Android chooser.
 */
package fr.fendaro.togezer.features.social

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject


/**
 * Générateur de Replay IA : diaporama des photos de l'événement avec une narration générée par l'IA.
 */
@Composable
fun ReplayIAScreen(
    eventId: String,
    eventTitle: String,
    eventDate: Long,
    photoURLs: List<String>,
    participantNames: List<String>,
    locationName: String,
    onDismiss: () -> Unit
) {
    // The generate request runs in this scope, which is tied to the composition, so a pending
    // request is cancelled if the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Used only to start the share chooser.
    val context = LocalContext.current
    // An empty string means nothing has been generated yet: the Générer button appears while this
    // is empty, and the narration panel, Play and Share items appear once it is not blank.
    val narration = remember { mutableStateOf("") }
    // True from the start of the request until its result is stored; it disables the button and
    // swaps its label for a spinner.
    val generating = remember { mutableStateOf(false) }
    // Key of the slideshow effect; the Play button sets it, a tap on the preview toggles it, and
    // the effect clears it after the last slide.
    val playing = remember { mutableStateOf(false) }
    // Index into photos of the single slide shown in the preview; only the slideshow effect writes
    // it.
    val currentSlide = remember { mutableIntStateOf(0) }
    // Format d'export.
    val format = remember { mutableStateOf("story") }
    // Day without padding, full French month name and four-digit year, used only for the header;
    // the prompt interpolates the Date's default toString instead.
    val dateFormat = SimpleDateFormat("d MMMM yyyy", Locale.FRANCE)
    // Caps the slideshow at 20 photos: with 25 URLs, 20 slides play and a full run lasts 20 × 3.5
    // s = 70 s.
    val photos = photoURLs.take(20)

    // Auto-play slideshow when playing == true.
    LaunchedEffect(playing.value) {
        // Because the effect is keyed on playing, turning it off cancels the running loop at its
        // delay and relaunches the effect, which stops here; the preview then stays on the slide
        // it had reached.
        if (!playing.value || photos.isEmpty()) return@LaunchedEffect
        // Each new run restarts from the first photo rather than resuming where a paused run
        // stopped.
        currentSlide.intValue = 0
        for (i in photos.indices) {
            currentSlide.intValue = i
            // Each slide stays 3.5 s, so 4 photos play for 14 s in total.
            delay(3500L)
        }
        // Reached only after the last slide's delay; clearing the flag brings back the pause
        // overlay, the Play button and the Share card, while the preview keeps the last photo.
        playing.value = false
    }

    // The top bar holds only the close button, which calls onDismiss; everything else is in the
    // scrolling list below.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onDismiss) { Text("❌", fontSize = 16.sp) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark)
            )
        },
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(BackgroundDark),
                contentPadding = PaddingValues(bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // Header
                item {
                    // Centered title block: emoji, screen title, event title, formatted date and a
                    // short caption.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("🎬", fontSize = 48.sp)
                        Spacer(Modifier.height(8.dp))
                        Text("Créer un Replay IA", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = OnBackground)
                        Text(eventTitle, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = accent)
                        // eventDate is read as epoch milliseconds.
                        Text(dateFormat.format(java.util.Date(eventDate)), fontSize = 12.sp, color = OnSurfaceMuted.copy(alpha = 0.4f))
                        Text(
                            "Un film créé par l'IA à partir des photos",
                            modifier = Modifier.padding(horizontal = 40.dp).padding(top = 4.dp),
                            color = OnSurfaceMuted.copy(alpha = 0.3f),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // Photos
                item {
                    Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("📸 Photos", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = OnBackground)
                            // Shows the count after the 20-photo cap, while the thumbnail row
                            // below shows at most 12.
                            Text(photos.size.toString(), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = accent)
                        }
                        Spacer(Modifier.height(10.dp))
                        // photos is empty exactly when photoURLs is empty, since take(20) only
                        // trims.
                        if (photos.isEmpty()) {
                            Text("Aucune photo partagée", fontSize = 13.sp, color = OnSurfaceMuted.copy(alpha = 0.3f))
                        } else {
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Thumbnails come from the uncapped list but are limited to 12, so
                                // they are always the first 12 of the slideshow photos.
                                photoURLs.take(12).forEach { url ->
                                    AsyncImage(
                                        model = url,
                                        contentDescription = null,
                                        modifier = Modifier.size(80.dp).clip(RoundedCornerShape(10.dp)),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            }
                        }
                    }
                }

                // Narration IA
                item {
                    // Header row with the Générer button, followed by the narration panel once a
                    // text exists.
                    Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("✍️ Narration IA", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = OnBackground)
                            // The button is only offered while no narration is stored, so once a
                            // recap is in place there is no way to generate again from this
                            // screen.
                            if (narration.value.isEmpty()) {
                                Button(
                                    onClick = {
                                        scope.launch {
                                            // Set before the request so the button is disabled and
                                            // repeated taps cannot launch a second request.
                                            generating.value = true
                                            // Blank location and participant values are replaced
                                            // by "non précisé(s)"; an empty participant list joins
                                            // to an empty string and takes the same fallback.
                                            val prompt = "Rédige une narration cinématique en français de cette soirée Togezer, 3-4 phrases maximum.\n" +
                                                "Événement : $eventTitle\nDate : ${java.util.Date(eventDate)}\n" +
                                                "Lieu : ${locationName.ifBlank { "non précisé" }}\n" +
                                                "Participants : ${participantNames.joinToString(", ").ifBlank { "non précisés" }}\n" +
                                                "Photos du replay : ${photos.size}\n" +
                                                "Ton : chaleureux, nostalgique, convivial. Commence par un emoji.\n"
                                            // The body is a JSON object whose only field is the
                                            // prompt; the result is unwrapped below with fold, and
                                            // its success value is read with optString.
                                            val result = TogezerApi.post(
                                                "/api/memory/generate-recap",
                                                JSONObject().put("prompt", prompt)
                                            )
                                            // The fallback sentence applies both when the request
                                            // fails and when the response has no "recap" key, so
                                            // after either of those the narration is non-blank and
                                            // the preview, Play and Share items appear.
                                            result.fold(
                                                onSuccess = { narration.value = it.optString("recap", "Un moment merveilleux partagé entre amis ✨") },
                                                onFailure = {
                                                    Log.w("ReplayIA", "🟥 recap : ${it.message}")
                                                    narration.value = "Un moment merveilleux partagé entre amis ✨"
                                                }
                                            )
                                            // Runs after both branches, so the flag is cleared
                                            // whether the request succeeded or failed.
                                            generating.value = false
                                        }
                                    },
                                    enabled = !generating.value && photos.isNotEmpty(),
                                    shape = RoundedCornerShape(20.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
                                ) {
                                    // Spinner while the request runs, text label otherwise.
                                    if (generating.value) {
                                        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = OnBackground, strokeWidth = 2.dp)
                                    } else {
                                        Text("Générer", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                        // Blank rather than empty is checked here, so a whitespace-only text shows
                        // no panel.
                        if (narration.value.isNotBlank()) {
                            Spacer(Modifier.height(10.dp))
                            Surface(
                                shape = RoundedCornerShape(14.dp),
                                color = Color.White.copy(alpha = 0.04f)
                            ) {
                                Text(
                                    narration.value,
                                    modifier = Modifier.padding(14.dp),
                                    color = OnBackground.copy(alpha = 0.7f),
                                    fontSize = 13.sp,
                                    lineHeight = 20.sp
                                )
                            }
                        }
                    }
                }

                // Format d'export : Story / Paysage / Carré.
                if (photos.isNotEmpty()) {
                    // The format chooser is only offered when there is at least one photo to play.
                    item {
                        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                            Text("🎬 Format", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = OnBackground)
                            Spacer(Modifier.height(10.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Each pair holds the key stored in format and the two-line label;
                                // the selected card is the one whose key equals format, and a tap
                                // stores that key.
                                listOf("story" to "📱 Story\n9:16", "landscape" to "🖥️ Paysage\n16:9", "square" to "⬜ Carré\n1:1").forEach { (key, label) ->
                                    Surface(
                                        modifier = Modifier
                                            .weight(1f)
                                            .clickable { format.value = key },
                                        shape = RoundedCornerShape(12.dp),
                                        color = if (format.value == key) accent else Color.White.copy(alpha = 0.06f)
                                    ) {
                                        Text(
                                            label,
                                            modifier = Modifier.padding(vertical = 12.dp),
                                            color = if (format.value == key) OnBackground else OnSurfaceMuted.copy(alpha = 0.4f),
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Slideshow preview
                if (photos.isNotEmpty() && (playing.value || narration.value.isNotBlank())) {
                    // The preview is added once a narration exists or while playback runs, and
                    // only when there are photos.
                    item {
                        // aspectRatio takes width divided by height, so the default story ratio
                        // 9/16 makes a 360 dp-wide box 640 dp tall, and square gives 360 × 360 dp;
                        // any key other than landscape or square falls back to 9/16.
                        val ratio = if (format.value == "landscape") 16f / 9f
                        else if (format.value == "square") 1f
                        else 9f / 16f
                        // A tap toggles playback: starting relaunches the effect from slide 0,
                        // stopping cancels it on the current slide.
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 20.dp)
                                .fillMaxWidth()
                                .aspectRatio(ratio)
                                .clip(RoundedCornerShape(16.dp))
                                .background(Color.Black)
                                .clickable { playing.value = !playing.value }
                        ) {
                            // Every photo gets its own AnimatedVisibility, but only the one at
                            // currentSlide is visible, so a change of index fades the old photo
                            // out while the new one fades in.
                            photos.forEachIndexed { i, url ->
                                androidx.compose.animation.AnimatedVisibility(
                                    visible = i == currentSlide.intValue,
                                    enter = androidx.compose.animation.fadeIn(),
                                    exit = androidx.compose.animation.fadeOut()
                                ) {
                                    AsyncImage(
                                        model = url,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            }
                            // Overlay
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Brush.verticalGradient(colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)))),
                                contentAlignment = Alignment.BottomStart
                            ) {
                                // Title and narration excerpt sit at the bottom of the slide, over
                                // a gradient that darkens toward the bottom.
                                Column(modifier = Modifier.padding(20.dp)) {
                                    Text(eventTitle, fontSize = 16.sp, fontWeight = FontWeight.Black, color = OnBackground)
                                    if (narration.value.isNotBlank()) {
                                        // Keeps the first 80 characters and always adds the
                                        // ellipsis, even when the narration is shorter than that.
                                        Text(narration.value.take(80) + "…", fontSize = 11.sp, color = OnBackground.copy(alpha = 0.6f))
                                    }
                                }
                            }
                            // Dims the slide and shows a play sign whenever playback is stopped,
                            // including before the first run and after the last slide.
                            if (!playing.value) {
                                Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)), contentAlignment = Alignment.Center) {
                                    Text("▶️", fontSize = 48.sp)
                                }
                            }
                        }
                    }
                }

                // Play/Reset
                if (photos.isNotEmpty() && narration.value.isNotBlank() && !playing.value) {
                    // Present only when stopped; setting playing starts the effect, which resets
                    // to slide 0, and the button itself disappears while playing.
                    item {
                        Button(
                            onClick = { playing.value = true },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = accent)
                        ) { Text("▶️ Lancer le Replay", fontWeight = FontWeight.Bold) }
                    }
                }

                // Share
                if (narration.value.isNotBlank() && !playing.value) {
                    // The Share card needs a narration and is hidden during playback.
                    item {
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            shape = RoundedCornerShape(20.dp),
                            color = Color.White.copy(alpha = 0.04f)
                        ) {
                            Column(
                                modifier = Modifier.padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text("🎉", fontSize = 40.sp)
                                Spacer(Modifier.height(8.dp))
                                Text("Partage ce Replay !", fontSize = 18.sp, fontWeight = FontWeight.Black, color = OnBackground)
                                Spacer(Modifier.height(12.dp))
                                Button(
                                    onClick = {
                                        val intent = Intent(Intent.ACTION_SEND).apply {
                                            // Plain text only: the shared message carries the
                                            // title and narration, not the photos or the chosen
                                            // format.
                                            type = "text/plain"
                                            putExtra(Intent.EXTRA_SUBJECT, "Replay — $eventTitle")
                                            // The current narration is read when the button is
                                            // tapped, so the shared text is the one shown on
                                            // screen.
                                            putExtra(Intent.EXTRA_TEXT, "🎬 Replay IA de « $eventTitle »\n\n${narration.value}\n\nCréé avec Togezer 🚀")
                                        }
                                        context.startActivity(Intent.createChooser(intent, "Partager le Replay"))
                                    },
                                    shape = RoundedCornerShape(20.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = accent)
                                ) { Text("📤 Partager", fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                            }
                        }
                    }
                }
            }
        }
}
