/*
 * Offers a picker of recommendation kinds that turns into an AI chat once one is chosen.
 * RECO_INTENTS supplies the cards. Tapping one stores it as the selected intent, appends its title
 * as a user bubble and hands its canned prompt to sendMessage, which later also carries anything
 * typed in the bottom bar. sendMessage appends the user text, posts it with the intent id to the
 * recommendations endpoint, and appends the reply or an error text as an assistant bubble. The
 * list, the input bar and sendMessage all work on the same remembered states.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerDark3
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerTeal
import fr.fendaro.togezer.ui.theme.TogezerViolet

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Each entry gives an id sent to the API as "intent", an emoji, a label shown as the first user
 * bubble, a short description and a tint, and the prompt sent automatically when the card is
 * tapped. "restaurant" and "surprise" here share the pink tint with "bar".
 */
val RECO_INTENTS = listOf(
    RecoIntent(
        "restaurant", "🍽️", "Restaurant", "Trouver un bon resto",
        TogezerGold, "Recommande-moi un bon restaurant"
    ),
    RecoIntent(
        "bar", "🍻", "Bar / Café", "Un endroit sympa pour boire un verre",
        TogezerPink, "Recommande-moi un bar ou café sympa"
    ),
    RecoIntent(
        "activity", "🎯", "Activité", "Quelque chose à faire",
        TogezerTeal, "Propose-moi une activité originale"
    ),
    RecoIntent(
        "culture", "🎭", "Culture", "Musée, expo, spectacle",
        TogezerCyan, "Recommande-moi une sortie culturelle"
    ),
    RecoIntent(
        "nature", "🌿", "Nature", "Balade, parc, randonnée",
        TogezerMint, "Propose-moi une sortie nature"
    ),
    RecoIntent(
        "surprise", "🎁", "Surprise", "Surprends-moi !",
        TogezerPink, "Surprends-moi avec une recommandation originale et inattendue"
    )
)

/**
 * onDismiss is called only from the close icon in the top bar; nothing here clears the
 * conversation before closing.
 */
@Composable
fun RecommendationsScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // All screen state lives in remember, so the conversation and selected intent are lost when
    // the screen leaves composition and are not kept across configuration changes.
    val messages = remember { mutableStateOf(listOf<ChatMsg>()) }
    // Holds only the draft text; it is cleared after a send, and the intent picker never touches
    // it.
    val inputText = remember { mutableStateOf("") }
    // True while a reply is awaited; it shows the spinner row but disables neither the cards nor
    // the send button.
    val isLoading = remember { mutableStateOf(false) }
    // Null keeps the picker on screen and hides the input bar; only a card tap sets it.
    val selectedIntent = remember { mutableStateOf<RecoIntent?>(null) }
    val scope = rememberCoroutineScope()

    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TopAppBar(
                title = { Text("💡 Recommandations IA", fontWeight = FontWeight.ExtraBold) },
                actions = { IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground)
            )
        },
        bottomBar = {
            if (selectedIntent.value != null) {
                // The input bar exists only once an intent is chosen, so every typed message goes
                // out with that intent's id.
                Surface(color = TogezerDark2) {
                    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // singleLine keeps newlines out, and no keyboard action is set, so the
                        // icon button is the only way to send.
                        TextField(
                            value = inputText.value, onValueChange = { inputText.value = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text(stringResource(R.string.message_placeholder)) },
                            singleLine = true, shape = RoundedCornerShape(20.dp),
                            colors = TextFieldDefaults.colors(
                                focusedTextColor = OnBackground,
                                unfocusedTextColor = OnBackground,
                                focusedContainerColor = Color.White.copy(0.06f),
                                unfocusedContainerColor = Color.White.copy(0.06f),
                                cursorColor = TogezerViolet,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent
                            )
                        )
                        Spacer(Modifier.width(8.dp))
                        // Whitespace-only drafts are ignored, but text is sent untrimmed; e.g. a
                        // draft with spaces around salut goes out with its spaces.
                        IconButton(onClick = {
                            if (inputText.value.isNotBlank()) {
                                sendMessage(scope, messages, isLoading, selectedIntent, inputText.value)
                                // The field is cleared only after sendMessage has received the
                                // current text; clearing first would send an empty string.
                                inputText.value = ""
                            }
                        }) {
                            // The tint mirrors the blank check as a visual hint only; the button
                            // stays clickable and does nothing on a blank draft.
                            Icon(
                                Icons.Default.Send, stringResource(R.string.send),
                                tint = if (inputText.value.isNotBlank()) TogezerViolet else OnSurfaceMuted.copy(0.3f)
                            )
                        }
                    }
                }
            }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).background(BackgroundDark),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // With no intent selected the list shows the picker; after selection it shows the
            // conversation and there is no way back to the picker except closing the screen.
            if (selectedIntent.value == null) {
                item {
                    Text(
                        "Selectionne le type de recommandation :",
                        color = OnSurfaceMuted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }
                // Cards follow RECO_INTENTS order, one per entry.
                items(RECO_INTENTS) { intent ->
                    Card(
                        modifier = Modifier.fillMaxWidth()
                            .clickable {
                                // Setting the intent first flips the list from intent cards to the
                                // chat view and shows the input bar, and sendMessage reads it to
                                // pick the "intent" field sent to the API.
                                selectedIntent.value = intent
                                // Two user bubbles are appended for an intent pick: the label
                                // here, then the default prompt inside sendMessage. Removing this
                                // line leaves only the prompt text shown.
                                messages.value = messages.value + ChatMsg(true, intent.title)
                                // e.g. the Culture card shows Culture, then the bubble
                                // Recommande-moi une sortie culturelle, and posts intent culture.
                                sendMessage(scope, messages, isLoading, selectedIntent, intent.prompt)
                            },
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = TogezerDark2)
                    ) {
                        Row(Modifier.padding(14.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The emoji tile uses the intent tint at 12% opacity, while the arrow
                            // at the end of the row uses it at full strength.
                            Box(
                                Modifier.size(42.dp).background(intent.color.copy(0.12f), RoundedCornerShape(12.dp)),
                                contentAlignment = Alignment.Center
                            ) { Text(intent.emoji, fontSize = 22.sp) }
                            Spacer(Modifier.width(12.dp))
                            // weight(1f) gives the text column the space left between tile and
                            // arrow, so the arrow stays at the row's end.
                            Column(Modifier.weight(1f)) {
                                Text(intent.title, fontWeight = FontWeight.Bold, fontSize = 14.sp, color = OnBackground)
                                Text(intent.subtitle, fontSize = 11.sp, color = OnSurfaceMuted)
                            }
                            Text("→", color = intent.color, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        }
                    }
                }
            } else {
                // Messages are keyed by position, so appending only adds rows at the end and
                // existing bubbles keep their state.
                items(messages.value) { msg ->
                    val align = if (msg.isUser) Alignment.End else Alignment.Start
                    // User bubbles use a violet-to-pink gradient with white text; replies use a
                    // dark gradient with OnBackground text.
                    val bgColor = if (msg.isUser)
                        Brush.linearGradient(listOf(TogezerViolet, TogezerPink))
                    else
                        Brush.linearGradient(listOf(TogezerDark2, TogezerDark3))
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = align) {
                        // Replies get a faint 0.5 dp white outline; user bubbles get a zero-width
                        // transparent stroke, so one modifier chain serves both.
                        Box(
                            Modifier.widthIn(max = 320.dp)
                                .background(bgColor, RoundedCornerShape(18.dp))
                                .border(if (!msg.isUser) BorderStroke(0.5.dp, Color.White.copy(0.08f)) else BorderStroke(0.dp, Color.Transparent), RoundedCornerShape(18.dp))
                                .padding(12.dp, 10.dp)
                        ) {
                            Text(
                                msg.text, color = if (msg.isUser) Color.White else OnBackground,
                                fontSize = 14.sp, lineHeight = 20.sp
                            )
                        }
                    }
                }
                // The spinner row sits after the last message so it reads as the pending reply.
                if (isLoading.value) {
                    item {
                        Box(
                            Modifier.fillMaxWidth().padding(12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = TogezerPink, strokeWidth = 2.dp
                            )
                        }
                    }
                }
            }
        }
    }
}

// Appends the user's message, then asks the API for a reply for the selected intent.
private fun sendMessage(
    scope: kotlinx.coroutines.CoroutineScope,
    messages: androidx.compose.runtime.MutableState<List<ChatMsg>>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    selectedIntent: androidx.compose.runtime.MutableState<RecoIntent?>,
    text: String
) {
    // The user's message is appended synchronously, before the coroutine starts, so it appears at
    // once even while the request is in flight.
    messages.value = messages.value + ChatMsg(true, text)
    // Each send launches its own coroutine in the screen's scope; concurrent sends are not
    // blocked, so a second reply may arrive before the first and the shared isLoading flag is
    // cleared by whichever finishes first.
    scope.launch {
        // Set inside the coroutine, so the spinner appears once it starts, after the user's bubble
        // is already in the list.
        isLoading.value = true
        // The body holds the raw text and the intent id, e.g. message Propose-moi une sortie
        // nature with intent nature. The general fallback is not reached from this screen, since
        // both callers run with an intent already selected.
        val body = JSONObject()
            .put("message", text)
            .put("intent", selectedIntent.value?.id ?: "general")
        // A missing response key gives the fixed French fallback. Any failure becomes an assistant
        // bubble starting with Erreur and the error's message, so errors appear in the
        // conversation rather than as a toast. Each reply is added to whatever the list holds when
        // it arrives, so bubbles follow arrival order.
        TogezerApi.post("/api/ai/recommendations", body).fold(
            onSuccess = { json ->
                val reply = json.optString("response", "Je n'ai pas de suggestion pour le moment.")
                messages.value = messages.value + ChatMsg(false, reply)
            },
            onFailure = { err ->
                messages.value = messages.value + ChatMsg(false, "Erreur : ${err.message}")
            }
        )
        // Reached after both success and failure branches because fold handles both, so the
        // spinner always clears unless the coroutine is cancelled, for example when the screen
        // leaves composition.
        isLoading.value = false
    }
}
