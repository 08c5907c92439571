package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.tasks.await

/** Activité d'une bande : ses événements, le plus récent d'abord, avec qui les a lancés. */
@Composable
fun ActiviteBande(bande: BandeUI, onDismiss: () -> Unit) {
    var activites by remember(bande.id) { mutableStateOf<List<ActivityUI>?>(null) }
    LaunchedEffect(bande.id) {
        val docs = runCatching {
            FirebaseFirestore.getInstance().collection("events").whereEqualTo("bandeID", bande.id).get().await().documents
        }.getOrDefault(emptyList())
        activites = docs.sortedByDescending { (it.get("createdAt") as? Timestamp)?.seconds ?: 0L }.map { d ->
            val auteur = d.getString("organizerFirebaseUID")?.let { ProfilsPublics.nomEnCache(it) }
                ?: d.getString("organizerName")?.takeIf { it.isNotBlank() } ?: "?"
            ActivityUI(
                id = d.id, authorName = auteur, initial = auteur.take(1).uppercase(),
                avatarColor = listOf(bande.color, bande.color.copy(alpha = 0.5f)),
                text = d.getString("title").orEmpty(),
                time = (d.get("createdAt") as? Timestamp)?.toDate()?.let { java.text.SimpleDateFormat("dd/MM HH:mm").format(it) } ?: "",
                emoji = d.getString("emoji") ?: "📅",
            )
        }
    }
    Column(Modifier.fillMaxSize().background(BackgroundDark)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("📖 ${stringResource(R.string.potes_activity_title)} · ${bande.name}", color = OnBackground, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val liste = activites
            when {
                liste == null -> item { CircularProgressIndicator(color = TogezerMint) }
                liste.isEmpty() -> item { Text("Pas encore d'activité", color = OnSurfaceMuted, fontSize = 14.sp) }
                else -> items(liste, key = { it.id }) { a ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SurfaceDark).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(36.dp).clip(CircleShape).background(Brush.linearGradient(a.avatarColor)), contentAlignment = Alignment.Center) {
                            Text(a.initial, color = OnBackground, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text("${a.emoji} ${a.text}", color = OnBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(listOf(a.authorName, a.time).filter { it.isNotBlank() }.joinToString(" · "), color = OnSurfaceMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
