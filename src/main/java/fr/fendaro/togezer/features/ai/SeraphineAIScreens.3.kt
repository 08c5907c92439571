package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.firestore.FirebaseFirestore

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.util.concurrent.CancellationException

private val BG = TogezerNight
private val Pink = TogezerPink

// ─── AI Photo Curator ──────────────────────────────────────────────────────

@Composable
fun AIPhotoCuratorScreen(eventId: String, eventTitle: String = "") {
    val scope = rememberCoroutineScope()
    var album by remember { mutableStateOf<org.json.JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var curating by remember { mutableStateOf(false) }

    // Keyed on eventId, so a different event restarts the load and a stale fetch is cancelled
    // instead of writing into the new screen's state.
    LaunchedEffect(eventId) {
        try {
            val db = FirebaseFirestore.getInstance()
            val snap = db.collection("events").document(eventId)
                .collection("curated").document("album").get().await()
            if (snap.exists()) {
                // A document with no data becomes an empty object, so every field below falls back
                // to its opt default.
                album = org.json.JSONObject(snap.data ?: emptyMap<String, Any>())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
        // Reached on success, on a missing document and on any read failure, so the spinner always
        // clears. A failed read shows the same empty state as an absent album.
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Pink)
            }
            // Returning from the Column content stops composition after the spinner, so neither
            // the empty state nor the album is drawn.
            return
        }

        if (album == null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("\uD83D\uDCF8", fontSize = 56.sp)
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.seraphineais_photographe_ia), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    stringResource(R.string.seraphineais_l_ia_creera_un),
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = { onCurateClick(scope, { curating = it }, eventId, { album = it }) },
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Pink)
                ) { onCurateButtonContent(curating, this) }
            }
            return
        }

        // Safe to assert here because the null case returned just above.
        val a = album!!
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("\uD83D\uDCF8", fontSize = 48.sp)
            Text(a.optString("albumTitle", "Album"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // optInt yields 0 when the field is missing or not numeric, which shows as "0 photos".
            Text("${a.optInt("totalPhotos")} photos \u2192 best-of", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
            // An empty or missing vibe maps to null, so the line is skipped instead of showing
            // just the note glyph.
            a.optString("suggestedPlaylistVibe", "").ifEmpty { null }?.let { vibe ->
                Text("\uD83C\uDFB5 $vibe", color = Pink.copy(alpha = 0.7f), fontSize = 12.sp, fontStyle = FontStyle.Italic)
            }
        }

        // The header and list appear only when the array exists and has at least one entry.
        a.optJSONArray("highlightMoments")?.let { arr ->
            if (arr.length() > 0) {
                Text(
                    stringResource(R.string.seraphineais_moments_forts),
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 8.dp)
                )
                for (i in 0 until arr.length()) {
                    Text(
                        "\uD83D\uDCAB ${arr.getString(i)}",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}

private fun onCurateClick(
    scope: kotlinx.coroutines.CoroutineScope,
    setCurating: (Boolean) -> Unit,
    eventId: String,
    setAlbum: (org.json.JSONObject) -> Unit
) {
    // The flag goes up before the launch so the button shows progress on the same click.
    setCurating(true)
    scope.launch {
        val body = JSONObject().apply { put("eventId", eventId) }
        // The call runs on the IO dispatcher and the state setters run back on the caller's
        // dispatcher.
        val json = withContext(Dispatchers.IO) {
            SeraphineAIClient.callFunction("curatePhotoAlbum", body).getOrNull()
        }
        // A failed call leaves the album as it was, so the empty state and button stay for another
        // try.
        if (json != null) setAlbum(json)
        // Reset on both success and failure. If the call throws instead of returning a failed
        // result, the flag is never reset.
        setCurating(false)
    }
}

/**
 * The spinner and label share the button's row. The spinner is added only while curating.
 */
@Composable
private fun RowScope.onCurateButtonContent(curating: Boolean, rowScope: RowScope) {
    if (curating) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
        Spacer(Modifier.width(8.dp))
    }
    Text(
        if (curating) "Curation..." else "Curation IA",
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
