package fr.fendaro.togezer.features.extra2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MarkerInfoWindow
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import fr.fendaro.togezer.data.spots.SpotsRepository
import fr.fendaro.togezer.features.cdc.CDCService
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink

/** Couches de la carte : id, libellé de la puce, couleur quand elle est active. */
private val COUCHES = listOf(
    Triple("mes_lieux", "Mes lieux", TogezerMint),
    Triple("partages", "Lieux partagés", TogezerCyan),
    Triple("cdc", "Coups de cœur", TogezerPink),
)

/** Map Studio : la carte avec les couches qu'on allume ou éteint ; « Réinitialiser » les rallume toutes. */
@Composable
fun MapStudioScreen() {
    val context = LocalContext.current
    val repo = remember { SpotsRepository(context) }
    val layers = remember { mutableStateMapOf<String, Boolean>().apply { COUCHES.forEach { put(it.first, true) } } }
    val mesLieux = remember { repo.loadLocalPlaces() }
    val partages by remember { repo.sharedPlacesFlow() }.collectAsState(initial = emptyList())
    val cdcs by remember { CDCService.feedFlow() }.collectAsState(initial = emptyList())

    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Map Studio", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(COUCHES.size, key = ItemKeyAt({ (it as Triple<*, *, *>).first!! }, COUCHES)) { i ->
                MapStudioItemContent(COUCHES, layers)(this, i)
            }
        }
        // Starts on Paris, as the Spot tab's map does.
        val camera = rememberCameraPositionState { position = CameraPosition(LatLng(48.8566, 2.3522), 11f, 0f, 0f) }
        GoogleMap(Modifier.fillMaxWidth().weight(1f), cameraPositionState = camera) {
            if (layers["mes_lieux"] == true) mesLieux.forEach { MarkerInfoWindow(MarkerState(LatLng(it.latitude, it.longitude)), title = "${it.category.emoji} ${it.name}") }
            if (layers["partages"] == true) partages.forEach { MarkerInfoWindow(MarkerState(LatLng(it.latitude, it.longitude)), title = "${it.category.emoji} ${it.name}") }
            if (layers["cdc"] == true) cdcs.filter { it.latitude != 0.0 || it.longitude != 0.0 }
                .forEach { MarkerInfoWindow(MarkerState(LatLng(it.latitude, it.longitude)), title = "❤️ ${it.title}") }
        }
        Button(onClick = { COUCHES.forEach { layers[it.first] = true } }, colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.1f)), content = ResetButtonLabel)
    }
}
