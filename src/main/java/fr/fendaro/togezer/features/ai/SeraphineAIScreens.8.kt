package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.launch

private val BG = TogezerNight
private val Purple = TogezerPink
private val Blue = TogezerCyan

@Composable
fun TGZVoiceScreen() {
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf("") }
    var pendingText by remember { mutableStateOf<String?>(null) }
    var thinking by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(BG), horizontalAlignment = Alignment.CenterHorizontally) {
        // Weighted spacers above and below split the free height evenly, keeping the circle and
        // reply centred over the input row.
        Spacer(Modifier.weight(1f))
        // The circle's colour and opacity follow thinking: Purple at 15% while waiting, Blue at
        // 10% otherwise.
        Box(Modifier.size(180.dp).background((if (thinking) Purple else Blue).copy(alpha = if (thinking) 0.15f else 0.1f), CircleShape), contentAlignment = Alignment.Center) {
            Text(if (thinking) "🧠" else "🎙️", fontSize = 56.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text(if (thinking) "Je réfléchis..." else "Écris ou parle à TGZ Voice", color = if (thinking) Purple else Blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)

        if (reply.isNotEmpty()) {
            Surface(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp), shape = RoundedCornerShape(20.dp), color = Purple.copy(alpha = 0.08f)) {
                Text(reply, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(16.dp), lineHeight = 21.sp)
            }
            // pendingText is cleared in the same step that sets reply, so while reply is non-empty
            // this button normally has nothing to show.
            pendingText?.let { text ->
                Button(onClick = {}, modifier = Modifier.padding(horizontal = 20.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Purple)) {
                    Text(text)
                }
            }
        }

        Spacer(Modifier.weight(1f))
        Row(Modifier.padding(horizontal = 20.dp, vertical = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("Écris ou parle...") }, singleLine = true, shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedContainerColor = Color.White.copy(alpha = 0.1f), unfocusedContainerColor = Color.White.copy(alpha = 0.06f), cursorColor = Purple, focusedBorderColor = Purple, unfocusedBorderColor = Color.Transparent)
            )
            Spacer(Modifier.width(8.dp))
            // Disabled for blank input and while thinking, so only one request runs at a time and
            // whitespace-only messages are never sent.
            Button(
                onClick = {
                    val trimmed = input.trim()
                    pendingText = trimmed
                    reply = ""
                    input = ""
                    thinking = true
                    scope.launch {
                        // A thrown failure becomes reply text, so the error shows in the reply
                        // card and the screen never stays stuck in the thinking state.
                        val rep = runCatching {
                            // compagnonnageId is null, so this chat is not tied to any
                            // compagnonnage.
                            SeraphineEngine.chat(message = trimmed, compagnonnageId = null)
                        }.getOrElse { "Erreur : ${it.message ?: "TGZ Voice injoignable"}" }
                        // All three states reset together after the call, re-enabling the send
                        // button only once the reply is in place.
                        reply = rep
                        pendingText = null
                        thinking = false
                    }
                },
                modifier = Modifier.size(48.dp), shape = CircleShape,
                enabled = input.isNotBlank() && !thinking,
                colors = ButtonDefaults.buttonColors(containerColor = Purple)
            ) { Text("→", fontSize = 20.sp) }
        }
    }
}
