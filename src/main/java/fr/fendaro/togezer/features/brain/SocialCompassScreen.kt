package fr.fendaro.togezer.features.brain

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Boussole sociale : pour un pote de la bande, le serveur propose des stratégies pour renouer
 * (interveneFriend) ; en choisir une l'enregistre (performStrategyAction).
 */
@Composable
fun SocialCompassScreen(memberUIDs: List<String>, onBack: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    val amis = remember(memberUIDs, uid) { memberUIDs.filter { it != uid } }
    val loading = remember { mutableStateOf(false) }
    val selectedFriend = remember { mutableStateOf<String?>(null) }
    val strategies = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val interventionId = remember { mutableStateOf<String?>(null) }
    var choisie by remember { mutableStateOf<String?>(null) }
    // Les noms viennent des profils publics ; la version relit le cache une fois la lecture faite.
    val version by ProfilsPublics.version.collectAsState()
    LaunchedEffect(amis) { ProfilsPublics.demander(amis) }

    Column(
        Modifier.fillMaxSize().background(BackgroundDark).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(onClick = onBack) { Text("< Retour", color = Color.White.copy(alpha = 0.5f)) }
        Text("\uD83E\uDDED Boussole sociale", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Text("Choisis un pote pour savoir comment renouer.", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
        choisie?.let { Text("\u2705 $it", color = TogezerMint, fontWeight = FontWeight.Bold) }
        amis.forEach { ami ->
            val nom = remember(version, ami) { ProfilsPublics.nomEnCache(ami)?.takeIf { it.isNotBlank() } ?: ami }
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("Compass.ami.$ami").clickable {
                    choisie = null
                    scope.launch { interveneFriend(ami, loading, selectedFriend, strategies, interventionId) }
                },
                shape = RoundedCornerShape(14.dp),
                color = if (selectedFriend.value == ami) TogezerViolet.copy(alpha = 0.15f) else Color.White.copy(alpha = 0.04f),
            ) { Text(nom, Modifier.padding(12.dp), color = Color.White, fontWeight = FontWeight.Bold) }
            if (selectedFriend.value == ami) {
                if (loading.value) CircularProgressIndicator(color = TogezerViolet)
                strategies.value.forEachIndexed { i, s ->
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(start = 16.dp).clickable {
                            scope.launch {
                                performStrategyAction(uid, i, interventionId, strategies, selectedFriend)
                                choisie = s.optString("title")
                            }
                        },
                        shape = RoundedCornerShape(12.dp),
                        color = TogezerMint.copy(alpha = 0.06f),
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text("${s.optString("emoji")} ${s.optString("title")}", color = Color.White, fontWeight = FontWeight.Bold)
                            Text(s.optString("description"), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
