/*
 * Lets a user join a community by typing its code, then shows a welcome panel for that community.
 * Typing updates `code`. The button launches a coroutine that calls `CommunityManager.join`, saves
 * the returned id to shared preferences, and stores the result in `joined`. A non-null `joined`
 * shows the welcome block and hides the example codes. A failure shows the exception message
 * instead.
 */
package fr.fendaro.togezer.features.community

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.toColorInt
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.launch

/**
 * These two aliases are internal, so other files in the module can use them. The other three
 * colours are private to this file.
 */
internal val TGZMint = TogezerMint
private val TGZPink = TogezerPink
private val TGZCyan = TogezerCyan
private val TGZGold = TogezerGold
internal val TGZNight = TogezerNight

// ════════════════════════════════════════════════════════════════
// MARK: - Join Community Screen
// ════════════════════════════════════════════════════════════════

@Composable
fun JoinCommunityScreen(
    onBack: () -> Unit = {},
    onJoined: () -> Unit = {},
) {
    // The context is read here during composition because `LocalContext.current` is a composable
    // read. It cannot be read inside the button's coroutine lambda.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states survive recomposition only. `loading` and `error` drive the button and the
    // error line, and `joined` holds the community returned by a successful join.
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var joined by remember { mutableStateOf<CommunityData?>(null) }

    Column(
        modifier = Modifier.fillMaxSize()
            .background(TGZNight)
            .verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        TextButton(onClick = onBack) { Text("◀ Retour", color = Color.White.copy(alpha = 0.6f)) }

        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(20.dp))
            Text("🏛️", fontSize = 64.sp)
            Text(stringResource(R.string.community_screens_rejoindre_une_communaute), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text(stringResource(R.string.community_screens_entre_le_code_partage_par_ton), color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 30.dp))
        }

        Spacer(Modifier.height(24.dp))

        // Every keystroke is uppercased, so the code sent to `join` is always uppercase; for
        // example "ab12" becomes "AB12".
        OutlinedTextField(
            value = code, onValueChange = { code = it.uppercase() },
            label = { Text("CODE COMMUNAUTÉ", fontWeight = FontWeight.Black) },
            textStyle = TextStyle(color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, letterSpacing = 2.sp),
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = TGZMint, unfocusedBorderColor = Color.White.copy(alpha = 0.2f)),
        )

        Spacer(Modifier.height(16.dp))

        Button(
            onClick = {
                scope.launch {
                    // Clearing `error` before the request means an earlier failure message
                    // disappears while the new attempt runs.
                    loading = true; error = null
                    try {
                        // The display name falls back to an empty string when there is no
                        // signed-in user or the user has no display name.
                        val name = CommunityManager.join(code, com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.displayName ?: "")
                        // The id is saved under "communityId" in the private "togezer"
                        // preferences. `apply` queues the write without blocking, and this happens
                        // before `joined` is set, so the welcome panel appears only after the save
                        // is queued.
                        context.getSharedPreferences("togezer", Context.MODE_PRIVATE)
                            .edit().putString("communityId", name.id).apply()
                        joined = name
                    } catch (e: Exception) { error = e.message }
                    // `loading` is reset after both success and failure, which re-enables the
                    // button.
                    loading = false
                }
            },
            modifier = Modifier.fillMaxWidth(), enabled = code.length >= 4 && !loading,
            colors = ButtonDefaults.buttonColors(containerColor = TGZMint),
            shape = RoundedCornerShape(16.dp),
        ) {
            // While a request runs, a small spinner replaces the button label.
            if (loading) { CircularProgressIndicator(modifier = Modifier.size(20.dp), color = TGZNight) }
            else { Text(stringResource(R.string.community_screens_rejoindre), color = TGZNight, fontSize = 16.sp, fontWeight = FontWeight.Black) }
        }

        error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = Color.Red, fontSize = 13.sp, fontWeight = FontWeight.Bold) }

        AnimatedVisibility(visible = joined != null) {
            // `let` gives a stable non-null value, because a delegated `var` cannot be smart-cast
            // after the null check above.
            joined?.let { c ->
                Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🎉", fontSize = 48.sp)
                    Text(stringResource(R.string.community_screens_bienvenue_dans), color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
                    // `toColorInt` throws on strings it cannot parse, so the accent falls back to
                    // mint. For example, "#FF8800" gives orange, and an unparseable value gives
                    // mint.
                    Text(c.name, color = try { Color(c.accentColor.toColorInt()) } catch (_: Exception) { TGZMint }, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(16.dp))
                    // Navigation after joining is left to the caller through `onJoined`, which
                    // does nothing by default.
                    Button(onClick = onJoined, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = try { Color(c.accentColor.toColorInt()) } catch (_: Exception) { TGZMint }), shape = RoundedCornerShape(16.dp)) {
                        Text("Commencer →", color = TGZNight, fontWeight = FontWeight.Black, fontSize = 16.sp)
                    }
                }
            }
        }

        // The example codes are hidden once a join succeeds, so only the welcome panel remains
        // below the button.
        if (joined == null) {
            Spacer(Modifier.height(24.dp))
            Text(stringResource(R.string.community_screens_exemples), color = Color.White.copy(alpha = 0.3f), fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            Spacer(Modifier.height(8.dp))
            listOf("🎓 BDE • ESSEC2026", "⚽ Club • FCRUEIL", "🏢 Corporate • ACME2026", "🎭 Asso • THEATRE42")
                .forEach { ex -> Text(ex, color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 2.dp)) }
        }
    }
}
