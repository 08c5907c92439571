/*
 * Runs a chat screen where the user asks questions of a help assistant through TogezerApi. A
 * Compose state list of HelpMessage entries feeds the LazyColumn, and sendMessage appends the
 * user's text, posts it with recent history to the help endpoint, then appends the reply or an
 * error text. On first composition a FAQ list is fetched once, and its questions show as tappable
 * chips only until the first exchange; tapping one sends it as a message. HelpBubble draws each
 * entry, aligned and coloured by sender.
 */
package fr.fendaro.togezer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.i18n.DeclarationLangue
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.SurfaceVariant
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun HelpAssistantScreen(onBack: () -> Unit = {}) {
    var input by remember { mutableStateOf("") }
    // The list starts with one assistant greeting, so it is never empty, messages.size - 1 is
    // always a valid index, and size <= 1 means the user has not sent anything yet.
    val messages = remember { mutableStateListOf(HelpMessage("Salut ! Je suis TGZ. Je peux t'aider à quoi ?", false)) }
    var loading by remember { mutableStateOf(false) }
    var faq by remember { mutableStateOf<List<String>>(emptyList()) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Keyed on Unit, so this runs once per entry into composition; any failure leaves faq empty,
    // which hides the FAQ section.
    LaunchedEffect(Unit) {
        try {
            val res = TogezerApi.get("/api/help/faq", authenticated = false).getOrNull()
            val arr = res?.optJSONArray("faq")
            // mapNotNull drops array entries that are not objects, while org.json optString yields
            // an empty string for a missing "q", so such entries still become chips.
            if (arr != null) faq = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("q") }
        } catch (_: Exception) {}
    }
    suspend fun sendMessage() {
        // Blank or whitespace-only input returns before any state changes or network call.
        val text = input.trim(); if (text.isEmpty()) return
        // The user message is added before the body is built, so the history sent below already
        // ends with this message; loading stays true until the reply or error is appended.
        input = ""; messages.add(HelpMessage(text, true)); loading = true
        try {
            val body = JSONObject().apply {
                put("message", text)
                put("lang", DeclarationLangue.langueAffichee())
                put("context", "general")
                put("conversationHistory", JSONArray().apply {
                    // takeLast(10) caps history at ten entries, counting the greeting and the
                    // current message; with 14 messages, indices 4 to 13 are sent. isUser maps to
                    // the "user" or "assistant" role.
                    messages.takeLast(10).forEach { m -> put(JSONObject().apply { put("role", if (m.isUser) "user" else "assistant"); put("content", m.content) }) }
                })
            }
            val res = TogezerApi.post("/api/help", body)
            // The fallback text is used only when the Result is a failure and getOrNull gives
            // null; a success body without "reply" gives an empty string from optString.
            val reply = res.getOrNull()?.optString("reply") ?: "Je n'ai pas pu traiter ta demande. Réessaie."
            messages.add(HelpMessage(reply, false))
        } catch (_: Exception) { messages.add(HelpMessage("Une erreur s'est produite. Vérifie ta connexion.", false)) }
        loading = false
        // Runs after loading is cleared and suspends until the scroll animation to the newest
        // message ends.
        listState.animateScrollToItem(messages.size - 1)
    }
    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = { IconButton(onClick = onBack) { Text("←", color = Color.White, fontSize = 20.sp) } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark)) },
        bottomBar = {
            Row(Modifier.fillMaxWidth().background(BackgroundDark).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f),
                    placeholder = { Text("Pose ta question…", color = Color.White.copy(alpha = 0.4f)) },
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedContainerColor = SurfaceDark, unfocusedContainerColor = SurfaceDark, cursorColor = TogezerViolet, focusedBorderColor = TogezerViolet, unfocusedBorderColor = Color.White.copy(alpha = 0.12f)),
                    maxLines = 3,
                )
                // Disabled while a request is in flight, which keeps this button from starting a
                // second send; the background colour follows only whether the input is non-blank.
                IconButton(onClick = { scope.launch { sendMessage() } }, enabled = input.trim().isNotEmpty() && !loading, modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(if (input.trim().isNotEmpty()) TogezerViolet else Color.White.copy(alpha = 0.08f))) {
                    if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    else Icon(Icons.Default.Send, contentDescription = "Envoyer", tint = Color.White)
                }
            }
        },
        containerColor = BackgroundDark,
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), state = listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Once the first message is sent the list holds at least two entries, so the FAQ title
            // and chips disappear.
            if (faq.isNotEmpty() && messages.size <= 1) {
                item { Text("Questions fréquentes", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp) }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A chip click writes the question into input and then launches
                        // sendMessage, which reads and clears that same state.
                        items(faq) { q ->
                            Box(
                                Modifier.clip(RoundedCornerShape(18.dp)).background(Color.White.copy(alpha = 0.08f)).clickable { input = q; scope.launch { sendMessage() } }.padding(horizontal = 12.dp, vertical = 7.dp)
                            ) { Text(q, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp) }
                        }
                    }
                }
            }
            // Items are keyed by position, so each bubble stays tied to its index as new messages
            // append.
            items(messages) { msg -> HelpBubble(msg) }
        }
    }
}

/**
 * Puts user messages on the right in violet and assistant messages on the left in the surface
 * colour, capping width at 280dp; the 4dp corner sits at the top on the sender's side, the other
 * three corners are 16dp.
 */
@Composable
private fun HelpBubble(msg: HelpMessage) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (msg.isUser) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Box(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(topStart = if (msg.isUser) 16.dp else 4.dp, topEnd = if (msg.isUser) 4.dp else 16.dp, bottomEnd = 16.dp, bottomStart = 16.dp)).background(if (msg.isUser) TogezerViolet else SurfaceVariant).padding(horizontal = 12.dp, vertical = 10.dp)
        ) { Text(msg.content, color = Color.White, fontSize = 14.sp, lineHeight = 20.sp) }
    }
}
