package fr.fendaro.togezer.features.ai

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.features.extra.V
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Base64

// Le socle des écrans IA de Seraphine : le moteur (chat, traduction), les fonctions IA du
// serveur, les appels texte/image, les points, le style IA et les feuilles privées TGZ.

/** Le moteur de Seraphine : conversation de TGZ Voice et traduction pour le groupe. */
object SeraphineEngine {
    /** Réponse de Seraphine à un message ; l'échec remonte en exception (l'écran l'affiche). */
    suspend fun chat(message: String, compagnonnageId: String?): String {
        val body = JSONObject().put("message", message)
        compagnonnageId?.let { body.put("compagnonnageId", it) }
        val json = TogezerApi.post("/api/voice/ask", body).getOrThrow()
        return json.optString("response").ifBlank { json.optString("reply") }
    }

    /** Traduction d'un message pour le groupe ; null si le serveur ne rend rien. */
    suspend fun groupTranslate(text: String, lang: String): String? =
        TogezerApi.post("/api/translate/message", JSONObject().put("text", text).put("toLang", lang))
            .getOrNull()?.optString("translated")?.takeIf { it.isNotBlank() }
}

/** Nom court du moteur, comme l'appellent les écrans. */
val seraphine: SeraphineEngine get() = SeraphineEngine

/** Les fonctions IA de Seraphine, chacune servie par une route du serveur. */
object SeraphineAIClient {
    private val routes = mapOf(
        "curatePhotoAlbum" to "/api/ai/curate-photos",
        "predictNextGathering" to "/api/predictor/analyze",
        "revealPersonality" to "/api/personality/insights",
    )

    /** Appelle la fonction [name] ; la réponse est l'objet utile (l'album curé pour la curation). */
    suspend fun callFunction(name: String, body: JSONObject): Result<JSONObject> {
        val route = routes[name] ?: return Result.failure(IllegalArgumentException("fonction inconnue : $name"))
        return TogezerApi.post(route, body).map { it.optJSONObject("curated") ?: it }
    }
}

/** Appel IA qui rend une image : l'URL de l'image, vide si le serveur n'en rend pas. */
suspend fun callAI(path: String, body: JSONObject): String {
    val json = TogezerApi.post(path, body).getOrElse { e ->
        Log.w("SeraphineAI", "$path : ${e.message}")
        return ""
    }
    return lireUrlImage(json) ?: ""
}

/** Appel IA qui rend un texte ; l'échec devient le texte d'erreur affiché. */
suspend fun callAIText(path: String, body: JSONObject): String =
    TogezerApi.post(path, body).fold(
        onSuccess = { json -> listOf("result", "text", "response").map { json.optString(it) }.firstOrNull { it.isNotBlank() } ?: "" },
        onFailure = { e -> "Erreur : ${e.message?.take(80)}" },
    )

/**
 * Déclare au serveur les points d'une fonction IA utilisée ; le serveur décide de ce qu'il
 * accorde (une raison qu'il ne connaît pas ne rapporte rien).
 */
suspend fun awardPoints(points: Int, raison: String) {
    val body = JSONObject().put("action", "ai_feature").put("points", points).put("reason", raison)
    TogezerApi.post("/api/points/earn", body).onFailure { Log.d("SeraphineAI", "points « $raison » : ${it.message}") }
}

/** L'emoji d'une ambiance de playlist. */
fun getPlaylistMoodEmoji(mood: String): String = when (mood.lowercase()) {
    "chill" -> "😌"
    "festif", "fête", "party" -> "🎉"
    "romantique" -> "💕"
    "énergique", "energique", "sport" -> "⚡"
    "rétro", "retro" -> "📼"
    "focus" -> "🎧"
    else -> "🎵"
}

// ─── Style IA ───────────────────────────────────────────────────────────────

/** Les styles du transfert : clé envoyée au serveur, consigne du prompt, libellés FR/EN. */
enum class StyleIA(val cle: String, val consigne: String, val emoji: String, val libelleFR: String, val libelleEN: String) {
    MANGA("manga", "a manga illustration", "🎌", "Manga", "Manga"),
    POP_ART("popart", "a pop art painting", "🎨", "Pop Art", "Pop Art"),
    AQUARELLE("watercolor", "a soft watercolor painting", "🖌️", "Aquarelle", "Watercolor"),
    PIXEL("pixel", "pixel art", "👾", "Pixel Art", "Pixel Art"),
    VINTAGE("vintage", "a vintage sepia photograph", "📜", "Vintage", "Vintage"),
    CRAYON("sketch", "a pencil sketch", "✏️", "Crayon", "Sketch"),
}

/** Toucher une pastille choisit son style. */
internal class StyleSelectClick(private val style: StyleIA, private val selectedStyle: MutableState<StyleIA>) : () -> Unit {
    override fun invoke() { selectedStyle.value = style }
}

/** La pastille se lit par le nom du style dans la langue de l'écran. */
internal class StyleChipSemantics(private val isEN: Boolean, private val style: StyleIA) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(p: SemanticsPropertyReceiver) { p.contentDescription = if (isEN) style.libelleEN else style.libelleFR }
}

/** La photo choisie en data URL base64 ; null si elle ne se lit pas. */
internal suspend fun imageBase64PourStyle(ctx: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        ?.takeIf { it.isNotEmpty() }
        ?.let { "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(it) }
}

/** L'URL de l'image d'une réponse IA, sous l'une des clés que rendent les routes. */
internal fun lireUrlImage(json: JSONObject): String? =
    listOf("imageURL", "imageUrl", "url", "outputUrl").map { json.optString(it) }.firstOrNull { it.isNotBlank() }

/** Transfert de style : une photo de la galerie, un style, et l'image rendue par l'IA. */
@Composable
fun StyleTransferPanel(isEN: Boolean = false) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val photo = remember { mutableStateOf<Uri?>(null) }
    val style = remember { mutableStateOf(StyleIA.MANGA) }
    val loading = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    val resultUrl = remember { mutableStateOf<String?>(null) }
    val choix = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { photo.value = uri; resultUrl.value = null; erreur.value = null }
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(onClick = { choix.launch("image/*") }) {
            Text(if (photo.value == null) "🖼️ " + (if (isEN) "Choose a photo" else "Choisir une photo") else "🖼️ " + (if (isEN) "Another photo" else "Changer de photo"), color = Color.White)
        }
        photo.value?.let { AsyncImage(it, null, Modifier.fillMaxWidth().heightIn(max = 220.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop) }
        val styles = StyleIA.entries.toList()
        val chip = styleItemContent(styles, style, isEN)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(styles.size) { chip(this, it) } }
        Button(
            onClick = {
                val uri = photo.value ?: return@Button
                loading.value = true; erreur.value = null
                scope.launch { runStyleTransfer(ctx, uri, erreur, loading, style.value, resultUrl) }
            },
            enabled = photo.value != null && !loading.value,
            colors = ButtonDefaults.buttonColors(containerColor = V),
        ) {
            if (loading.value) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(stringResource(R.string.style_transfer_appliquer), fontWeight = FontWeight.Bold)
        }
        erreur.value?.let { Text(it, color = TogezerPink, fontSize = 13.sp) }
        resultUrl.value?.let { AsyncImage(it, null, Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Fit) }
    }
}

// ─── Écrans simples ─────────────────────────────────────────────────────────

/** Cadre des écrans IA simples : titre, sous-titre, retour facultatif et le contenu. */
@Composable
fun SimpleAIScreen(title: String, subtitle: String, showBack: Boolean = false, onBack: () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(TogezerNight).verticalScroll(rememberScrollState()).padding(20.dp)) {
        if (showBack) TextButton(onClick = onBack, content = `ComposableSingletons$ParityScreensKt`.retourEcranSimpleLabel)
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Text(subtitle, color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
        Spacer(Modifier.height(20.dp))
        content()
    }
}

/** Champ de saisie des écrans IA : libellé, exemple en filigrane. */
@Composable
fun AITextField(value: String, label: String, placeholder: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier,
        label = { Text(label, color = Color.White.copy(alpha = 0.5f)) },
        placeholder = { Text(placeholder, color = Color.White.copy(alpha = 0.4f)) },
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedBorderColor = V, unfocusedBorderColor = Color.White.copy(alpha = 0.15f), cursorColor = V),
    )
}

/** Un écran IA ouvert en plein cadre, avec « ← Retour » au-dessus. */
@Composable
fun EcranIAAvecRetour(onBack: () -> Unit, contenu: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().background(TogezerNight)) {
        TextButton(onClick = onBack, content = `ComposableSingletons$ParityScreensKt`.retourEcranIALabel)
        androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { contenu() }
    }
}

/** L'icône « retirer » d'une vignette du montage. */
internal val AIPhotoMontageIconContent: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = null, tint = Color.White, modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(12.dp)))
}

// ─── Feuilles privées TGZ (arbitre, budget) ─────────────────────────────────

/** Mon vote anonyme d'arbitre pour l'événement : seul TGZ le lit. */
suspend fun submitArbitre(eventId: String, choix: List<String>, commentaire: String) {
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: error("session absente")
    FirebaseFirestore.getInstance().collection("events").document(eventId).collection("tgzPrivate").document(uid)
        .set(mapOf("arbitre" to mapOf("choices" to choix, "comment" to commentaire, "at" to System.currentTimeMillis())), SetOptions.merge()).await()
}

/** Mon budget maximum (en centimes) pour l'événement : seul TGZ le lit. */
suspend fun submitBudget(eventId: String, montantCentimes: Int, commentaire: String) {
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: error("session absente")
    FirebaseFirestore.getInstance().collection("events").document(eventId).collection("tgzPrivate").document(uid)
        .set(mapOf("budget" to mapOf("amountCents" to montantCentimes, "comment" to commentaire, "at" to System.currentTimeMillis())), SetOptions.merge()).await()
}

// ─── Carte d'insight ────────────────────────────────────────────────────────

/** Une carte d'insight TGZ : type, message, détail, et ses actions partager / fermer. */
@Composable
fun TGZInsightCard(insight: TGZInsight, isEN: Boolean = false, onDismiss: () -> Unit, onShare: ((String) -> Unit)? = null) {
    val type = InsightType.from(insight.type)
    Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), shape = RoundedCornerShape(16.dp), color = type.accent.copy(alpha = 0.1f)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(type.emoji, fontSize = 18.sp)
                Spacer(Modifier.width(6.dp))
                Text(type.label.uppercase(), color = type.accent, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                val partage = insight.shareText
                if (onShare != null && partage != null) IconButton(onClick = { onShare(partage) }, modifier = Modifier.size(28.dp), content = InsightShareIcon)
                IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp), content = InsightCloseIcon)
            }
            Text(if (isEN && insight.messageEN.isNotBlank()) insight.messageEN else insight.messageFR, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            (if (isEN) insight.detailEN ?: insight.detailFR else insight.detailFR)?.let {
                Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
            }
        }
    }
}
