/*
 * Runs a chat with a planning assistant and turns its answer into a prefilled event. sendMessage
 * adds the user's text to the visible messages and to a JSON history, then posts both to
 * /api/ai/planner. It appends the assistant's reply the same way and, when the response carries a
 * "plan" object, stores it in planReady. A non-null planReady shows a banner above the input bar
 * whose button hands title, date and place to onCreateEvent and then closes the screen. All state
 * lives in remembered holders inside the composable, so it survives recomposition but not leaving
 * the screen.
 */
package fr.fendaro.togezer.features.detail

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.features.zen.BackIcon
import fr.fendaro.togezer.features.zen.SearchingIndicator as LoadingIndicator
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * onCreateEvent defaults to a no-op, so without it the create button only shows the toast and
 * dismisses.
 */
@Composable
fun AIPlannerScreen(
    onDismiss: () -> Unit,
    onCreateEvent: (title: String, date: String, place: String) -> Unit = { _, _, _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // The list starts with one greeting bubble whose second argument is false, the value every
    // assistant reply below also uses; ids come from random UUIDs, one per bubble.
    val messages = remember { mutableStateOf(listOf(
        PlannerMessage(UUID.randomUUID().toString(), false,
            "Salut ! 👋 Je suis ton assistant planification. Dis-moi ce que tu veux organiser et je m'occupe de tout !\n\nExemples :\n• \"Un dîner chez moi samedi avec 6 potes\"\n• \"Un week-end à la montagne en août\"\n• \"L'anniversaire de Marie\"")
    ))}
    val inputText = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val planReady = remember { mutableStateOf<PlanSuggestion?>(null) }
    // The JSONArray is mutated in place with put and the state value itself is never reassigned,
    // so adding turns triggers no recomposition; it is only read when a request body is built.
    val conversationHistory = remember { mutableStateOf(JSONArray()) }

    // Keyed on the message count, so it reruns after each append and scrolls to the last bubble,
    // for example index 2 when three messages exist.
    LaunchedEffect(messages.value.size) {
        if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.size - 1)
    }

    // A local function that closes over the remembered state; the send icon is its only caller, so
    // the keyboard has no send action.
    fun sendMessage() {
        val text = inputText.value.trim()
        // Blank input, including whitespace only, is ignored, and so is any send while isLoading
        // is true.
        if (text.isBlank() || isLoading.value) return
        // The field is cleared before the request starts, so the text is not kept if the call
        // fails.
        inputText.value = ""

        // Afficher le message user
        messages.value = messages.value + PlannerMessage(UUID.randomUUID().toString(), true, text)
        // The user turn goes into the history before the request, so the "history" sent already
        // ends with the same text that is also sent as "message".
        conversationHistory.value.put(JSONObject().put("role", "user").put("content", text))

        scope.launch {
            // isLoading adds the loading row at the end of the list and makes sendMessage return
            // early until it is reset below.
            isLoading.value = true
            val body = JSONObject()
                .put("message", text)
                .put("history", conversationHistory.value)

            // post returns a Result here, so errors reach onFailure instead of escaping the
            // coroutine.
            val result = TogezerApi.post("/api/ai/planner", body)

            // On success the "response" string, or a French fallback when the key is missing, is
            // shown and recorded as an assistant turn. On failure only an error bubble is shown,
            // and the history keeps the user turn with no assistant answer after it.
            result.fold(
                onSuccess = { response ->
                    val reply = response.optString("response", "Je n'ai pas compris, reformule ?")
                    messages.value = messages.value + PlannerMessage(UUID.randomUUID().toString(), false, reply)
                    conversationHistory.value.put(JSONObject().put("role", "assistant").put("content", reply))

                    // Si le plan est prêt
                    val plan = response.optJSONObject("plan")
                    if (plan != null) {
                        // Missing plan fields become empty strings and type defaults to "event". A
                        // newer plan replaces the previous one, while a reply without "plan"
                        // leaves the previous suggestion on screen.
                        planReady.value = PlanSuggestion(
                            title = plan.optString("title", ""),
                            date = plan.optString("date", ""),
                            place = plan.optString("place", ""),
                            description = plan.optString("description", ""),
                            type = plan.optString("type", "event")
                        )
                    }
                },
                onFailure = {
                    messages.value = messages.value + PlannerMessage(UUID.randomUUID().toString(), false,
                        "Erreur : ${it.message}")
                }
            )
            // Reset after either branch so the loading row disappears and sending works again.
            isLoading.value = false
        }
    }

    // The bottom bar stacks the optional plan banner above the input row, so the banner pushes the
    // message list's bottom padding up.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.ai_planner_title), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.ai_planner_subtitle), fontSize = 11.sp, color = TogezerMint)
                    }
                },
                navigationIcon = { IconButton(onClick = onDismiss) { BackIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground)
            )
        },
        bottomBar = {
            Column {
                // Bouton crée l'événement si plan prêt
                planReady.value?.let { plan ->
                    Surface(color = TogezerMint.copy(alpha = 0.1f)) {
                        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                            Text("✅ Plan prêt !", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = TogezerMint)
                            // Blank fields are skipped, so a plan with only a title shows just the
                            // heading, that title and the button.
                            if (plan.title.isNotBlank()) Text("📅 ${plan.title}", fontSize = 13.sp, color = OnBackground)
                            if (plan.date.isNotBlank()) Text("📆 ${plan.date}", fontSize = 12.sp, color = OnSurfaceMuted)
                            if (plan.place.isNotBlank()) Text("📍 ${plan.place}", fontSize = 12.sp, color = OnSurfaceMuted)
                            Spacer(modifier = Modifier.height(8.dp))
                            // Only title, date and place are passed on; description and type stay
                            // inside this screen. onDismiss runs last, after the callback and the
                            // toast.
                            Button(
                                onClick = {
                                    onCreateEvent(plan.title, plan.date, plan.place)
                                    Toast.makeText(context, "Événement pré-rempli ✓", Toast.LENGTH_SHORT).show()
                                    onDismiss()
                                },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = TogezerMint)
                            ) {
                                Text(stringResource(R.string.ai_planner_create_event), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                // Barre de saisie
                Surface(color = TogezerDark2) {
                    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // With singleLine set, the field holds one line of text.
                        TextField(
                            value = inputText.value,
                            onValueChange = { inputText.value = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text(stringResource(R.string.ai_type_message), color = OnSurfaceMuted, fontSize = 13.sp) },
                            singleLine = true,
                            shape = RoundedCornerShape(20.dp),
                            colors = TextFieldDefaults.colors(
                                focusedTextColor = OnBackground, unfocusedTextColor = OnBackground,
                                focusedContainerColor = Color.White.copy(alpha = 0.06f),
                                unfocusedContainerColor = Color.White.copy(alpha = 0.06f),
                                cursorColor = TogezerViolet, focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent
                            )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        IconButton(onClick = { sendMessage() }) {
                            // The tint follows only whether the input is blank, not isLoading, so
                            // the icon looks active during a request even though sendMessage
                            // ignores the tap.
                            Icon(Icons.Default.Send, stringResource(R.string.send),
                                tint = if (inputText.value.isNotBlank()) TogezerMint else OnSurfaceMuted.copy(alpha = 0.3f))
                        }
                    }
                }
            }
        },
        containerColor = BackgroundDark
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).background(BackgroundDark),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Bubbles render in insertion order, and the loading row, when present, is placed
            // after the last one.
            items(messages.value) { message ->
                PlannerMessageBubble(message = message)
            }
            if (isLoading.value) {
                item { LoadingIndicator() }
            }
        }
    }
}
