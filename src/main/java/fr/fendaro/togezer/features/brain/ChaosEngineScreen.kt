/*
 * Shows one band's chaos adventure: a start button when none is held, otherwise a timeline of the
 * adventure's steps, followed by a list of past adventures. On entry a GET keyed by bandId fills
 * the history. The start button POSTs the band and member ids to the activate endpoint, and each
 * revealed step's button POSTs a check-in for that step's number. Each response is a JSON object:
 * a non-blank "error" becomes the status line, and the returned "adventure" replaces the one
 * shown, which redraws the timeline. All state is held in remembered Compose state, so it starts
 * over whenever the screen re-enters composition.
 */
package fr.fendaro.togezer.features.brain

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerCoral
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch

/**
 * Mint and Gold are file-private aliases for theme colours, while TogezerViolet and TogezerCoral
 * are used directly.
 */
private val Mint = TogezerMint
private val Gold = TogezerGold

/**
 * memberUIDs is only sent when an adventure is activated, so with the default list the activate
 * request carries an empty memberIds array.
 */
@Composable
fun ChaosEngineScreen(
    bandId: String,
    memberUIDs: List<String> = emptyList(),
    onBack: () -> Unit = {},
) {
    // This scope is bound to the composition, so requests launched from the buttons are cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the outcome of the latest button request. Null hides the line, and each new request
    // overwrites it.
    var lastMessage by remember { mutableStateOf<String?>(null) }

    // Chooses between the two branches below: null shows the start button, non-null shows the
    // timeline. Only the activate and check-in handlers assign it, so entering the screen always
    // shows the start button first.
    var chaosAdventure by remember { mutableStateOf<org.json.JSONObject?>(null) }
    // Replaced as a whole when the history request succeeds. It stays empty if that request fails.
    var history by remember { mutableStateOf<List<org.json.JSONObject>>(emptyList()) }
    // Disables the start button and swaps its labels for a spinner while the activate request is
    // in flight.
    var loading by remember { mutableStateOf(false) }
    // One flag is shared by every step's button, so while any check-in is pending all check-in
    // buttons are disabled.
    var checkingIn by remember { mutableStateOf(false) }

    // Keyed on bandId, so the history reloads on first composition and again whenever bandId
    // changes. A failed request is ignored without a message.
    LaunchedEffect(bandId) {
        val historyResult = fr.fendaro.togezer.data.api.TogezerApi.get("/api/brain/chaos/history/${bandId}")
        if (historyResult.isSuccess) {
            // A response with no "adventures" array is treated as an empty history.
            val arr = historyResult.getOrThrow().optJSONArray("adventures") ?: org.json.JSONArray()
            // Each array element is read as a JSONObject, so each entry is expected to be an
            // object.
            history = (0 until arr.length()).map { arr.getJSONObject(it) }
        }
    }

Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        TextButton(onClick = onBack) { Text("← Retour") }
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🎲", fontSize = 56.sp)
            Text("Chaos Engine", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text("Laisse-toi surprendre", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
        }
        Spacer(Modifier.height(24.dp))
        lastMessage?.let {
            Text(it, modifier = Modifier.padding(bottom = 12.dp), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

        // A local copy lets the null check smart-cast, which a delegated var does not allow.
        val adv = chaosAdventure
        if (adv != null) {
            // Adventure header
            val steps = adv.optJSONArray("steps") ?: org.json.JSONArray()
            // The status defaults to "active", and only "completed" changes anything here: it adds
            // the trophy banner after the steps.
            val advStatus = adv.optString("status", "active")
            val advEmoji = adv.optString("emoji", "🎲")
            val advTitle = adv.optString("title")
            // optString gives an empty string for a missing key. takeIf turns that, or a blank
            // value, into null, so the teaser line is skipped.
            val advTeaser = adv.optString("teaser").takeIf { it.isNotBlank() }

            // clearAndSetSemantics makes screen readers announce only the title, without the
            // leading emoji.
            Text(
                "$advEmoji $advTitle",
                fontSize = 18.sp, fontWeight = FontWeight.Black, color = Color.White,
                modifier = Modifier.clearAndSetSemantics { contentDescription = advTitle },
            )
            if (advTeaser != null) {
                Text(advTeaser, modifier = Modifier.padding(top = 4.dp), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            }
            Spacer(Modifier.height(16.dp))

            // Step timeline
            for (i in 0 until steps.length()) {
                // Each step element is read as a JSONObject, like the history entries.
                val step = steps.getJSONObject(i)
                // A missing status counts as "locked". The styling below knows "completed" and
                // "revealed", and any other value gets the neutral look.
                val stepStatus = step.optString("status", "locked")
                // The label shown under the step number comes from the "type" field.
                val stepTitle = step.optString("type")
                val stepHint = step.optString("hint")
                val stepDuration = step.optString("estimatedDuration").takeIf { it.isNotBlank() }
                val stepPopOut = step.optString("placeName").takeIf { it.isNotBlank() }
                // Falls back to the 1-based position. For example, the third element with no
                // "number" becomes step 3. This value is also the id used in the check-in URL.
                val stepNumber = step.optInt("number", i + 1)
                val stepRevealMsg = step.optString("revealMessage").takeIf { it.isNotBlank() }

                // The uids already checked in for this step. They drive both the button/waiting
                // choice and the arrival count.
                val checkedIn = mutableListOf<String>()
                val checkedInArr = step.optJSONArray("checkedIn") ?: org.json.JSONArray()
                for (j in 0 until checkedInArr.length()) {
                    checkedIn.add(checkedInArr.optString(j))
                }
                // The signed-in user is looked up again for every step on every recomposition and
                // matched against this step's list.
                val currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
                val userCheckedIn = checkedIn.contains(currentUid)

                // The background and border use the same mapping at different alphas: Mint for
                // completed, violet for revealed, faint white otherwise.
                val bgColor = when (stepStatus) {
                    "completed" -> Mint.copy(alpha = 0.06f)
                    "revealed" -> TogezerViolet.copy(alpha = 0.08f)
                    else -> Color.White.copy(alpha = 0.02f)
                }
                val borderColor = when (stepStatus) {
                    "completed" -> Mint.copy(alpha = 0.2f)
                    "revealed" -> TogezerViolet.copy(alpha = 0.2f)
                    else -> Color.White.copy(alpha = 0.05f)
                }

                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = bgColor,
                    border = androidx.compose.foundation.BorderStroke(1.dp, borderColor),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(36.dp).clip(CircleShape)
                                    .background(
                                        when (stepStatus) {
                                            "completed" -> Mint
                                            "revealed" -> TogezerViolet
                                            else -> Color.White.copy(alpha = 0.1f)
                                        },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The icon splits differently from the colours. Only "locked" gets
                                // the lock and "completed" the tick, so "revealed" and any unknown
                                // status both show the star.
                                Text(
                                    when (stepStatus) {
                                        "locked" -> "🔒"
                                        "completed" -> "✅"
                                        else -> "⭐"
                                    },
                                    fontSize = 16.sp,
                                )
                            }
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text("Étape $stepNumber", fontSize = 14.sp, fontWeight = FontWeight.Black, color = Color.White)
                                Text(stepTitle, fontSize = 11.sp, color = TogezerViolet, fontWeight = FontWeight.Bold)
                            }
                            // The weighted spacer takes the remaining width and pushes the
                            // optional duration to the row's right edge.
                            Spacer(Modifier.weight(1f))
                            if (stepDuration != null) {
                                Text(
                                    "⏱ $stepDuration",
                                    fontSize = 10.sp, color = Color.White.copy(alpha = 0.3f),
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))

                        // Locked steps hide their hint, place, messages and buttons behind a fixed
                        // placeholder.
                        if (stepStatus == "locked") {
                            Text(
                                "🔒 Complète l'étape précédente...",
                                fontSize = 12.sp, color = Color.White.copy(alpha = 0.3f),
                                fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
                            )
                        } else {
                            // The hint is shown for every status other than "locked", including
                            // unknown ones.
                            Text(stepHint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color.White.copy(alpha = 0.8f))
                            if (stepPopOut != null) {
                                Text("📍 $stepPopOut", modifier = Modifier.padding(top = 4.dp), fontSize = 12.sp, color = Mint, fontWeight = FontWeight.Bold)
                            }

                            // The reveal message appears only once the step is completed, even if
                            // the server sends it earlier.
                            if (stepStatus == "completed" && stepRevealMsg != null) {
                                Text("🎉 $stepRevealMsg", modifier = Modifier.padding(top = 4.dp), fontSize = 12.sp, color = Gold, fontWeight = FontWeight.Bold, fontStyle = androidx.compose.ui.text.font.FontStyle.Italic)
                            }

                            // The button appears only on a revealed step the user has not joined
                            // yet. The line at 237 covers the opposite case, so only one of them
                            // shows.
                            if (stepStatus == "revealed" && !userCheckedIn) {
                                Button(
                                    onClick = {
                                        scope.launch {
                                            // The flag is cleared right after the call returns,
                                            // before the result is read, so the buttons come back
                                            // on success and on failure alike.
                                            checkingIn = true
                                            // The body is an empty object. The step is identified
                                            // only by its number in the path, and neither the band
                                            // nor the user is sent.
                                            val r = fr.fendaro.togezer.data.api.TogezerApi.post(
                                                "/api/brain/chaos/checkin/${stepNumber}",
                                                org.json.JSONObject(),
                                            )
                                            checkingIn = false
                                            if (r.isSuccess) {
                                                val body = r.getOrThrow()
                                                // The error is checked first, so an error response
                                                // leaves the displayed adventure unchanged.
                                                if (body.optString("error").isNotBlank()) {
                                                    lastMessage = "⚠️ ${body.optString("error")}"
                                                } else {
                                                    lastMessage = "✅ Check-in réussi !"
                                                    // optJSONObject gives null when "adventure" is
                                                    // absent. In that case the screen falls back to the
                                                    // start button.
                                                    chaosAdventure = body.optJSONObject("adventure")
                                                }
                                            } else {
                                                // Any failed Result gets the same connection
                                                // message, whatever the cause.
                                                lastMessage = "⚠️ Erreur de connexion"
                                            }
                                        }
                                    },
                                    modifier = Modifier.padding(top = 8.dp),
                                    enabled = !checkingIn,
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = TogezerCoral),
                                ) {
                                    Text(if (checkingIn) "⏳" else "📍 J'y suis !", fontWeight = FontWeight.Black, fontSize = 13.sp)
                                }
                            }

                            // Shown after the user's uid appears in the step's checkedIn list,
                            // while the step is still waiting in "revealed".
                            if (userCheckedIn && stepStatus == "revealed") {
                                Text("✅ Checké — en attente", modifier = Modifier.padding(top = 4.dp), fontSize = 11.sp, color = Mint, fontWeight = FontWeight.Bold)
                            }

                            if (checkedIn.isNotEmpty()) {
                                // Adds the plural "s" only for counts above one. For example, 1
                                // gives "1 arrivé" and 3 gives "3 arrivés".
                                Text("👥 ${checkedIn.size} arrivé${if (checkedIn.size > 1) "s" else ""}", modifier = Modifier.padding(top = 2.dp), fontSize = 10.sp, color = Color.White.copy(alpha = 0.3f), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // Completion banner
            if (advStatus == "completed") {
                // The banner sits below the whole timeline and appears only when the adventure's
                // status is "completed".
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🏆", fontSize = 40.sp)
                    Text("Aventure terminée !", fontSize = 18.sp, fontWeight = FontWeight.Black, color = Gold)
                }
            }
        } else {
            // Start button
            Button(
                onClick = {
                    scope.launch {
                        loading = true
                        // The band id is sent as groupId together with every member uid, so one
                        // tap activates the adventure for the whole group.
                        val r = fr.fendaro.togezer.data.api.TogezerApi.post(
                            "/api/brain/chaos/activate",
                            org.json.JSONObject().apply {
                                put("groupId", bandId)
                                put("memberIds", org.json.JSONArray(memberUIDs))
                            },
                        )
                        loading = false
                        if (r.isSuccess) {
                            val body = r.getOrThrow()
                            // Unlike the check-in handler, this assigns the adventure before
                            // checking the error. An error response therefore still replaces
                            // chaosAdventure, and it becomes null if the body has no adventure.
                            chaosAdventure = body.optJSONObject("adventure")
                            if (body.optString("error").isNotBlank()) {
                                lastMessage = "⚠️ ${body.optString("error")}"
                            } else {
                                // The dice emoji is used both when the adventure is missing and
                                // when it has no emoji.
                                lastMessage = "🎉 ${body.optJSONObject("adventure")?.optString("emoji", "🎲") ?: "🎲"} Aventure CHAOS activée !"
                            }
                        } else {
                            lastMessage = "⚠️ Erreur de connexion"
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(80.dp),
                enabled = !loading,
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            ) {
                // The button's container is transparent, so this box draws the visible gradient.
                // fillMaxSize makes it fill the 80dp-high button.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(listOf(TogezerCoral, TogezerViolet, Gold.copy(alpha = 0.8f))),
                            RoundedCornerShape(24.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // While loading, the spinner replaces both labels, which keeps the button the
                    // same size.
                    if (loading) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                    } else {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("SURPRENEZ-NOUS", fontSize = 22.sp, fontWeight = FontWeight.Black, color = Color.White)
                            Text("Personne ne sait ce qui va se passer", fontSize = 12.sp, color = Color.White.copy(alpha = 0.5f))
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))

        // History
        if (history.isNotEmpty()) {
            // The history section, including its heading, is drawn only when at least one past
            // adventure was loaded.
            Text("🎲 Aventures passées", fontSize = 16.sp, fontWeight = FontWeight.Black, color = Color.White)
            for (adv in history) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White.copy(alpha = 0.03f),
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(adv.optString("emoji", "🎲"), fontSize = 24.sp)
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(adv.optString("title"), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White)
                            // A missing memberCount shows as 0, and the status string is shown as
                            // received from the server.
                            Text(
                                "👥 ${adv.optInt("memberCount")} · ${adv.optString("status")}",
                                fontSize = 11.sp, color = Color.White.copy(alpha = 0.4f),
                            )
                        }
                    }
                }
            }
        }
    }
}
