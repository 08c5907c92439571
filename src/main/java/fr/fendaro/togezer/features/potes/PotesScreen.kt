package fr.fendaro.togezer.features.potes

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

/** Onglet « Potes » : ses sections arrivent avec leurs fonctions (voir README). */
@Composable
fun PotesScreen() {
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Text(Tab.Potes.label, color = Tab.Potes.color, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("Tes potes et tes bandes apparaîtront ici.", color = OnSurfaceMuted, modifier = Modifier.padding(top = 8.dp))
    }
}
