package fr.fendaro.togezer.features.engagement

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.delay

/**
 * Diaporama des photos d'un événement : la durée par photo (2 à 10 s), puis les photos en plein
 * écran l'une après l'autre ; le ✕ l'arrête, la dernière photo passée il revient au réglage.
 */
@Composable
fun DiaporamaScreen(photoURLs: List<String>, onDismiss: () -> Unit) {
    var duree by remember { mutableFloatStateOf(3f) }
    var photo by remember { mutableStateOf<Int?>(null) }
    val enCours = photo != null
    LaunchedEffect(enCours) {
        if (!enCours) return@LaunchedEffect
        for (i in photoURLs.indices) { photo = i; delay((duree * 1000).toLong()) }
        photo = null
    }
    photo?.let { i ->
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AsyncImage(photoURLs[i], null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            Text("${i + 1} / ${photoURLs.size}", color = Color.White, modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp))
            IconButton(onClick = { photo = null }, modifier = Modifier.align(Alignment.TopEnd), content = ComposableSingletonsAndroidEngagementBatch.closeIcon)
        }
        return
    }
    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🎞️ " + stringResource(R.string.androidengagementbatch_diaporama), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss, content = ComposableSingletonsAndroidEngagementBatch.closeIcon)
        }
        Text("${photoURLs.size} photo(s)", color = Color.White.copy(alpha = 0.6f))
        Text(stringResource(R.string.androidengagementbatch_duree_par_photo) + " : ${duree.toInt()} s", color = Color.White)
        Slider(duree, { duree = it }, valueRange = 2f..10f, steps = 7)
        Button(onClick = { photo = 0 }, enabled = photoURLs.isNotEmpty(), modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TogezerPink), content = ComposableSingletonsAndroidEngagementBatch.launchSlideshowButtonText)
    }
}

/** The « ACTUEL » pill beside the level the user is at. */
@Composable
internal fun PastilleActuel() =
    Surface(shape = RoundedCornerShape(8.dp), color = TogezerPink.copy(alpha = 0.15f), content = ComposableSingletonsAndroidEngagementBatch.actuelLabel)
