package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import fr.fendaro.togezer.features.extra.`ComposableSingletons$GapsBatchKt` as G

/** Les grands moments qu'un événement privé peut être : (emoji, type), les types que lit le Pot commun. */
internal val GRANDS_MOMENTS = listOf("🎂" to "anniversaire", "💍" to "mariage", "🎉" to "fete", "🎓" to "graduation",
    "🏖️" to "retirement", "👶" to "babyshower", "🕯️" to "memorial")

private val LIBELLES = mapOf("anniversaire" to "Anniversaire", "mariage" to "Mariage", "fete" to "Fête", "graduation" to "Diplôme",
    "retirement" to "Départ en retraite", "babyshower" to "Baby shower", "memorial" to "Hommage")

/**
 * « Notre Togezer » : l'assistant d'un événement privé en quatre étapes (le grand moment, les
 * détails, le lieu, les invités), puis sa création ([createPrivateEvent]).
 */
@Composable
fun PrivateEventWizardScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val etape = remember { mutableIntStateOf(0) }
    val kind = remember { mutableStateOf("") }
    val kindEmoji = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val themeColor = remember { mutableStateOf("#6C5CE7") }
    val placeName = remember { mutableStateOf("") }
    val placeAddress = remember { mutableStateOf("") }
    val saisie = remember { mutableStateOf("") }
    val invitees = remember { mutableStateOf(listOf<String>()) }
    val isCreating = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(16.dp)) {
    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { if (etape.intValue == 0) onDismiss() else etape.intValue-- }, content = G.backIcon)
                Box(Modifier.weight(1f)) { G.notreTogezerTitle() }
                Text("${etape.intValue + 1}/4", color = OnBackground, fontSize = 12.sp)
            }
        }
        when (etape.intValue) {
            0 -> {
                item(content = G.quelGrandMomentTitle)
                val ligne = KindItemContent(GRANDS_MOMENTS, kind, kindEmoji)
                items(GRANDS_MOMENTS.size) { i -> ligne(this, i) }
            }
            1 -> {
                item(content = G.lesDetailsTitle)
                item { OutlinedTextField(title.value, { title.value = it }, label = { Text("Titre") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
                item { OutlinedTextField(themeColor.value, { themeColor.value = it }, label = { Text("Couleur (#RRGGBB)") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
            }
            2 -> {
                item(content = G.leLieuTitle)
                item { OutlinedTextField(placeName.value, { placeName.value = it }, label = { Text("Nom du lieu") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
                item { OutlinedTextField(placeAddress.value, { placeAddress.value = it }, label = { Text("Adresse") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
            }
            else -> {
                item(content = G.lesInvitesTitle)
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(saisie.value, { saisie.value = it }, label = { Text("Nom de l'invité") }, singleLine = true, modifier = Modifier.weight(1f))
                        IconButton(enabled = saisie.value.isNotBlank(), onClick = { invitees.value = invitees.value + saisie.value.trim(); saisie.value = "" },
                            content = G.ajouterInviteIcon)
                    }
                }
                val ligne = InviteeItemContent(invitees.value, invitees)
                items(invitees.value.size) { i -> ligne(this, i) }
            }
        }
    }
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (etape.intValue > 0) TextButton({ etape.intValue-- }, content = G.previousLabel)
                val pret = when (etape.intValue) { 0 -> kind.value.isNotEmpty(); 1 -> title.value.isNotBlank(); else -> true }
                Button(enabled = pret && !isCreating.value, onClick = {
                    if (etape.intValue < 3) etape.intValue++
                    else scope.launch { createPrivateEvent(context, onDismiss, isCreating, invitees, placeName, placeAddress, title, kind, kindEmoji, themeColor) }
                }) { Text(if (etape.intValue < 3) "Suivant →" else "✨ Créer") }
            }
    }
}

/** Un grand moment de l'étape 1 : son emoji et son libellé. */
@Composable
internal fun KindContent(emoji: String, isSelected: Boolean, type: String) =
    Text("$emoji  ${LIBELLES[type]}", color = OnBackground, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.fillMaxWidth().padding(14.dp))

/** Un invité de l'étape 4, que « Retirer » enlève de la liste. */
@Composable
internal fun InviteeContent(invitee: String, invitees: MutableState<List<String>>) {
    Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("👤 " + invitee, color = OnBackground, modifier = Modifier.weight(1f))
        TextButton({ invitees.value = invitees.value.toMutableList().apply { remove(invitee) } }) { Text("Retirer") }
    }
}
