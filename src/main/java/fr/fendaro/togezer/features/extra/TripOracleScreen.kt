package fr.fendaro.togezer.features.extra

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.ai.SeraphineEngine
import fr.fendaro.togezer.ui.theme.TogezerNight
import kotlinx.coroutines.launch

/** Les questions proposées en tuiles ; en toucher une la met dans le champ. */
private val QUESTIONS = listOf("Que faire s'il pleut ?", "Où manger ce soir ?", "Quel budget prévoir ?", "Que voir absolument ?")

/**
 * L'oracle IA d'un voyage : je pose une question sur [destination] (ou je touche une tuile), l'IA répond
 * dans le fil.
 */
@Composable
fun TripOracleScreen(destination: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val input = remember { mutableStateOf("") }
    val messages = remember { mutableStateOf(listOf<Pair<String, String>>()) }
    val loading = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(TogezerNight).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.close), tint = Color.White) }
            Text("🔮 " + stringResource(R.string.tripdetail_oracle_ia_du_voyage), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        if (destination.isNotBlank()) Text(destination, color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
        val tuile = TripOracleEntryItem(QUESTIONS, input)
        val cle = TripOracleItemKey({ it }, QUESTIONS)
        LazyRow(contentPadding = PaddingValues(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(QUESTIONS.size, key = { cle(it) ?: it }, contentType = TripOracleItemContentType(TripOracleNoKey, QUESTIONS)) { i ->
                with(tuile) { invoke(i) }
            }
        }
        val fil = messages.value
        val ligne = TripOracleRowItem(fil)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(fil.size) { i -> with(ligne) { invoke(i) } }
            if (loading.value) item { CircularProgressIndicator(Modifier.padding(8.dp), color = V) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), singleLine = true,
                placeholder = { Text("Ta question sur le voyage…", color = Color.White.copy(alpha = 0.3f)) })
            IconButton(enabled = input.value.isNotBlank() && !loading.value, onClick = {
                val question = input.value.trim(); input.value = ""
                messages.value = messages.value + ("user" to question)
                scope.launch {
                    loading.value = true
                    val reponse = runCatching { SeraphineEngine.chat(if (destination.isBlank()) question else "$question ($destination)", null) }
                        .getOrElse { "Erreur : ${it.message?.take(80)}" }
                    messages.value = messages.value + ("assistant" to reponse.ifBlank { "…" })
                    loading.value = false
                }
            }) { Icon(Icons.Default.Send, stringResource(R.string.send), tint = V) }
        }
    }
}

/** Toucher une tuile : sa question passe dans le champ, prête à envoyer. */
internal fun tripOracleEntryClick(tile: String, inputState: MutableState<String>) { inputState.value = tile }

/** Le texte d'une tuile. */
@Composable
internal fun TripOracleLabel(text: String) = Text(text, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))

/** Le texte d'une bulle du fil. */
@Composable
internal fun TripOracleBubble(text: String) = Text(text, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(12.dp))
