package fr.fendaro.togezer.features.plans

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

/** Onglet « Plans » : ses sections arrivent avec leurs fonctions (voir README). */
@Composable
fun PlansScreen() {
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Text(Tab.Plans.label, color = Tab.Plans.color, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("Tes plans apparaîtront ici.", color = OnSurfaceMuted, modifier = Modifier.padding(top = 8.dp))
    }
}
