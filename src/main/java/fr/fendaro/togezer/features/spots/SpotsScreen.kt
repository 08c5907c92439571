package fr.fendaro.togezer.features.spots

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.Tab
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

/** Onglet « Spots » : ses sections arrivent avec leurs fonctions (voir README). */
@Composable
fun SpotsScreen() {
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Text(Tab.Spots.label, color = Tab.Spots.color, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("Tes spots apparaîtront ici.", color = OnSurfaceMuted, modifier = Modifier.padding(top = 8.dp))
    }
}
