package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

// Les feuilles IA de ComposableSingletonsGapsBatch3 : reformuler un texte.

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
        EnTeteFeuille(`lambda-17`, `lambda-18`, onDismiss)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text(originalText, color = OnSurfaceMuted, fontSize = 13.sp) }
            items(TONS.size, key = cle, contentType = type) { i -> ton(TONS[i]) }
            if (isLoading.value) item(content = `lambda-19`)
            if (enhancedText.value.isNotBlank()) item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(enhancedText.value, color = OnBackground, fontSize = 14.sp)
                    Button(onClick = { onUse(enhancedText.value) }, modifier = Modifier.fillMaxWidth(), content = `lambda-20`)
                }
            }
        }
    }
}
