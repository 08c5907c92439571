/*
 * Keeps the names of friends the server reported nearby in a state flow and shows them on a
 * full-screen reveal. Ping handlers pass the server response to SerendipityReveal.depuisReponse,
 * which replaces the list only when triggered is true and at least one non-blank name is present;
 * vue empties the list. SerendipityRevealScreen receives the list as a parameter and calls
 * onDismiss from its button, without touching the flow itself.
 */
package fr.fendaro.togezer.features.serendipity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

// ════════════════════════════════════════════════════════════════
// FICHIER : SerendipityRevealScreen.kt
// MODULE : features/serendipity
// ════════════════════════════════════════════════════════════════

private val Teal = TogezerCyan
private val Mint = TogezerMint
private val Violet = TogezerMint

/**
 * La convergence que le serveur signale en réponse à un ping (`triggered`, `friends`) : les noms
 * des potes tout près, révélés par l'app jusqu'à ce que l'écran soit fermé.
 */
object SerendipityReveal {
    private val _amis = MutableStateFlow<List<String>>(emptyList())
    /**
     * The mutable flow stays private, so only this object can change the list, while readers
     * collect it as a read-only StateFlow.
     */
    val amis: StateFlow<List<String>> = _amis.asStateFlow()

    /** Lit la réponse d'un ping ; rien sans convergence. */
    fun depuisReponse(resp: JSONObject) {
        if (!resp.optBoolean("triggered")) return
        val arr = resp.optJSONArray("friends") ?: return
        // Example: friends [{"name":"A"},{"name":" "},{}] gives ["A"], because blank names and
        // entries without a name are dropped.
        val noms = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("name")?.takeIf { n -> n.isNotBlank() } }
        // An empty result leaves the previous list in place rather than clearing it.
        if (noms.isNotEmpty()) _amis.value = noms
    }

    /**
     * Resets to the same empty state as before any convergence.
     */
    fun vue() { _amis.value = emptyList() }
}

/** La révélation : qui est tout près, en ce moment. */
@Composable
fun SerendipityRevealScreen(amis: List<String>, onDismiss: () -> Unit = {}) {
    // Fills the screen with a vertical gradient from translucent teal to black and centres the
    // content vertically with 12 dp gaps.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Teal.copy(alpha = 0.35f), Violet.copy(alpha = 0.15f), Color.Black)))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("🌀", fontSize = 72.sp)
        Text("Sérendipité !", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
        // The verb agrees with the count: two names give "A, B sont tout près !" and one gives "A
        // est tout près !".
        Text(
            amis.joinToString(", ") + if (amis.size > 1) " sont tout près !" else " est tout près !",
            color = Mint, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        )
        Text("Le hasard fait bien les choses : dis-leur bonjour.", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, textAlign = TextAlign.Center)
        Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = Teal)) {
            Text("Génial", fontWeight = FontWeight.Bold)
        }
    }
}
