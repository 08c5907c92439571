package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerNight
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Mes pins pro (vitrine, drapeau PRO_VITRINE) : épingler mon commerce au centre de la carte
 * (ma position ou le lieu cherché), et la liste de mes pins.
 */
@Composable
fun ProPinsScreen(lat: Double, lon: Double, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var pins by remember { mutableStateOf<List<ProPinUI>>(emptyList()) }
    var nom by remember { mutableStateOf("") }
    var categorie by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("📍") }
    var refuse by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { pins = ProPinService.fetchMyPins() }
    Column(Modifier.fillMaxSize().background(TogezerNight).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { Text("✕", color = Color.White, fontSize = 18.sp) }
            Text("📍 Mes pins pro", modifier = Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
        Text("Ici : %.4f, %.4f".format(Locale.FRANCE, lat, lon), color = OnSurfaceMuted, fontSize = 12.sp)
        OutlinedTextField(nom, { nom = it }, label = { Text("Nom") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(categorie, { categorie = it }, label = { Text("Catégorie") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(emoji, { emoji = it }, label = { Text("Emoji") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(enabled = nom.isNotBlank(), onClick = {
            scope.launch {
                refuse = !ProPinService.createPin(nom.trim(), categorie.trim(), lat, lon, emoji)
                if (!refuse) { nom = ""; pins = ProPinService.fetchMyPins() }
            }
        }) { Text("Épingler ici") }
        if (refuse) Text("Pin non enregistré", color = OnSurfaceMuted)
        pins.forEach { p ->
            Text("${p.emoji} ${p.name} · ${p.category}" + if (p.verified) " ✓" else "", color = Color.White, fontSize = 14.sp)
        }
    }
}
