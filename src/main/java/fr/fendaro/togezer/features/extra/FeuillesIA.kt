package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import fr.fendaro.togezer.features.ai.AllergyDetectResult
import fr.fendaro.togezer.features.ai.TGZxIAService
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import kotlinx.coroutines.launch

// Les feuilles IA de ComposableSingletonsGapsBatch3 : reformuler un texte, allergies et régimes,
// allergènes d'un menu collé.

/** Les tons proposés (icône, ton) ; chaque ton réécrit le texte par [SocialAIEnhancerItemContent]. */
private val TONS = listOf("😊" to "amical", "💼" to "professionnel", "😄" to "drôle", "🎉" to "enthousiaste")

/** Reformuler avec l'IA : le texte dans un ton choisi ; « Utiliser ce texte » le rend à [onUse]. */
@Composable
fun SocialAIEnhancerSheet(originalText: String, onUse: (String) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val enhancedText = remember { mutableStateOf("") }
    val ton = SocialAIEnhancerItemContent(scope, originalText, isLoading, enhancedText)
    val cle = SocialAIEnhancerKeyAt({ (it as Pair<*, *>).second as Any }, TONS)
    val type = SocialAIEnhancerContentTypeAt(SocialAIEnhancerDefaultKey(), TONS)
    Feuille {
        EnTeteFeuille(reformulerAvecLIaTitle, closeReformulerIcon, onDismiss)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text(originalText, color = OnSurfaceMuted, fontSize = 13.sp) }
            items(TONS.size, key = cle, contentType = type) { i -> ton(TONS[i]) }
            if (isLoading.value) item(content = loadingContent)
            if (enhancedText.value.isNotBlank()) item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(enhancedText.value, color = OnBackground, fontSize = 14.sp)
                    Button(onClick = { onUse(enhancedText.value) }, modifier = Modifier.fillMaxWidth(), content = utiliserCeTexteLabel)
                }
            }
        }
    }
}

/** Les allergies et régimes qu'on peut cocher. */
internal val ALLERGIES = listOf(
    Allergy("gluten", "Gluten", "🌾", "allergie"), Allergy("arachide", "Arachide", "🥜", "allergie"),
    Allergy("fruits-a-coque", "Fruits à coque", "🌰", "allergie"), Allergy("lait", "Lait", "🥛", "allergie"),
    Allergy("oeuf", "Œuf", "🥚", "allergie"), Allergy("poisson", "Poisson", "🐟", "allergie"),
    Allergy("crustaces", "Crustacés", "🦐", "allergie"), Allergy("soja", "Soja", "🫘", "allergie"),
    Allergy("sesame", "Sésame", "🌱", "allergie"), Allergy("moutarde", "Moutarde", "🟡", "allergie"),
    Allergy("celeri", "Céleri", "🥬", "allergie"), Allergy("vegetarien", "Végétarien", "🥗", "régime"),
    Allergy("vegan", "Vegan", "🌿", "régime"), Allergy("halal", "Halal", "🍖", "régime"), Allergy("casher", "Casher", "✡️", "régime"),
)

/** Allergies et régimes : coche ceux du groupe dans [sel] ; « OK » ou la croix referment. */
@Composable
fun AllergyPickerSheet(sel: MutableState<Set<String>>, onDismiss: () -> Unit) {
    Feuille {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { allergiesRegimesTitle() }
            TextButton(onClick = onDismiss, content = okLabel)
            IconButton(onClick = onDismiss, content = closeAllergiesIcon)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(ALLERGIES.size) { i -> AllergyPickerItem(ALLERGIES, i, sel) }
        }
    }
}

/** Allergènes d'un menu collé ([TGZxIAService.detectAllergies]), au regard des allergies cochées. */
@Composable
fun MenuAllergensSheet() {
    val scope = rememberCoroutineScope()
    val menu = remember { mutableStateOf("") }
    val sel = remember { mutableStateOf<Set<String>>(emptySet()) }
    val choix = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val resultat = remember { mutableStateOf<AllergyDetectResult?>(null) }
    OutlinedTextField(menu.value, { menu.value = it }, Modifier.fillMaxWidth().heightIn(min = 96.dp), placeholder = colleUnMenuPourPlaceholder)
    OutlinedButton(onClick = { choix.value = true }) {
        allergiesRegimesTitle()
        if (sel.value.isNotEmpty()) Text(" (${sel.value.size})", color = OnBackground)
    }
    Button(enabled = !loading.value && menu.value.isNotBlank(), modifier = Modifier.fillMaxWidth(), onClick = {
        loading.value = true
        scope.launch {
            resultat.value = TGZxIAService.detectAllergies(menu.value, ALLERGIES.filter { it.id in sel.value }.map { it.name })
            loading.value = false
        }
    }) { Text("Repérer les allergènes") }
    resultat.value?.let { r ->
        Text("Allergènes repérés : " + r.detectedAllergens.ifEmpty { listOf("aucun") }.joinToString(), color = OnBackground, fontSize = 14.sp)
        r.warnings.forEach { Text("⚠️ $it", color = OnBackground, fontSize = 14.sp) }
        if (r.safeFor.isNotEmpty()) Text("✅ Sans souci pour : " + r.safeFor.joinToString(), color = OnBackground, fontSize = 14.sp)
    }
    if (choix.value) Dialog(onDismissRequest = { choix.value = false },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        AllergyPickerSheet(sel) { choix.value = false }
    }
}
