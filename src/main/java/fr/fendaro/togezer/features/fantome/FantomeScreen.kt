/*
 * Two Compose screens for a group question flow. The launch screen loads the signed-in user's
 * groups from the Firestore "groups" collection and lets the user pick one, a question and a delay
 * in hours. It posts these to /api/fantome/create, and on a response with ok and a non-empty
 * sessionId it shows a full-screen confirmation and passes the id to onSessionCreated. The session
 * screen takes that id, loads the session JSON through fetchSession into shared state, and polls
 * while the status is collecting or resolving. It shows either the answer count with a slot picker
 * or the resolved plan, and hands its MutableState holders to submitFantomeAnswer and
 * resolveFantomeSession so those calls can change what is displayed.
 */
package fr.fendaro.togezer.features.fantome

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * Purple is an alias of TogezerPink and is the single accent for selected chips, focused borders,
 * the cursor and the main buttons; BG is the background of every full screen here.
 */
private val BG = TogezerNight
private val Purple = TogezerPink

@Composable
fun FantomeLaunchScreen(
    onSessionCreated: (String) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    var bands by remember { mutableStateOf<List<BandItem>>(emptyList()) }
    var selectedBand by remember { mutableStateOf<BandItem?>(null) }
    var question by remember { mutableStateOf("") }
    // The default of 24 matches the third duration chip, so one chip is highlighted before the
    // user taps anything.
    var duration by remember { mutableIntStateOf(24) }
    var creating by remember { mutableStateOf(false) }
    // Once set, nothing in this composable sets sending back to false, so the form stays replaced
    // by the confirmation for the life of this composition.
    var sending by remember { mutableStateOf(false) }

    val questions = listOf(
        "Ce weekend, on fait quoi ?",
        "Prochain dîner ensemble ?",
        "Où on part en vacances ?",
        "Soirée jeux ?",
    )

    // Keyed on Unit, so the group query runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        // With no signed-in user the effect ends early, bands stays empty, and the launch button
        // can never be enabled because no band can be selected.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
        val docs = try {
            FirebaseFirestore.getInstance().collection("groups")
                .whereArrayContains("memberUIDs", uid).get().await()
        } catch (e: Exception) {
            // Any failure of the Firestore query is swallowed in the same way, so the screen shows
            // an empty band row and no error.
            return@LaunchedEffect
        }
        // A group without a name appears as an emoji followed by blank text, and a group without
        // an emoji falls back to 👥.
        bands = docs.documents.map { BandItem(it.id, it.getString("name") ?: "", it.getString("emoji") ?: "👥") }
    }

    if (sending) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(BG),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("👻", fontSize = 80.sp)
                Spacer(Modifier.height(16.dp))
                Text("Mode Fantôme activé !", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BG)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 40.dp),
        ) {
            // Header
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("👻", fontSize = 56.sp)
                Text("Personne n'organise.\nTout se passe.", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(20.dp))

            // Choisis ta bande
            Text("Choisis ta bande", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 20.dp, bottom = 10.dp))
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Selection is compared by id, not by object identity, so the chip stays
                // highlighted even if bands is rebuilt with new BandItem instances.
                items(bands) { band ->
                    Surface(
                        modifier = Modifier.clickable { selectedBand = band },
                        shape = RoundedCornerShape(12.dp),
                        color = if (band.id == selectedBand?.id) Purple else Color.White.copy(alpha = 0.08f),
                    ) {
                        Text("${band.emoji} ${band.name}", color = Color.White, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Ta question
            Text("Ta question", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 20.dp, bottom = 10.dp))
            OutlinedTextField(
                value = question,
                onValueChange = { question = it },
                placeholder = { Text("Ta question...", color = Color.White.copy(alpha = 0.4f)) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color.White.copy(alpha = 0.1f),
                    unfocusedContainerColor = Color.White.copy(alpha = 0.08f),
                    cursorColor = Purple,
                    focusedBorderColor = Purple,
                    unfocusedBorderColor = Color.Transparent,
                ),
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping a suggestion overwrites whatever was typed, and the chip stays
                // highlighted only while the text equals it exactly: typing one extra character
                // clears the highlight.
                items(questions) { q ->
                    Surface(
                        modifier = Modifier.clickable { question = q },
                        shape = RoundedCornerShape(10.dp),
                        color = if (q == question) Purple else Color.White.copy(alpha = 0.08f),
                    ) {
                        Text(q, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Durée
            Text("Délai", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 20.dp, bottom = 10.dp))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The four delays split the row evenly through weight(1f), and the chosen value is
                // sent as durationHours.
                for (h in listOf(6, 12, 24, 48)) {
                    Surface(
                        modifier = Modifier.weight(1f).clickable { duration = h },
                        shape = RoundedCornerShape(10.dp),
                        color = if (duration == h) Purple else Color.White.copy(alpha = 0.08f),
                    ) {
                        Text("${h}h", color = Color.White, fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 10.dp))
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            Button(
                onClick = {
                    scope.launch {
                        // Without a selected band the coroutine ends before creating is set, so no
                        // spinner appears; the enabled check below normally keeps this case from
                        // being reached.
                        val band = selectedBand ?: return@launch
                        creating = true
                        val body = JSONObject()
                            .put("groupId", band.id)
                            .put("question", question)
                            .put("durationHours", duration)
                        // The body carries groupId, question and durationHours. For example, band
                        // id g1 with 12 h gives
                        // {"groupId":"g1","question":"...","durationHours":12}. Because optString
                        // returns an empty string when sessionId is absent, a response with ok
                        // true but no id does not navigate.
                        TogezerApi.post("/api/fantome/create", body).onSuccess { json ->
                            val sessionId = json.optString("sessionId")
                            if (json.optBoolean("ok") && sessionId.isNotEmpty()) {
                                // sending is set before the callback so the confirmation shows
                                // even if the caller does not change screens immediately.
                                sending = true
                                onSessionCreated(sessionId)
                            }
                        }
                        // creating is cleared after the post call whatever its outcome, so a
                        // failed or rejected request re-enables the button for another try.
                        creating = false
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(52.dp),
                enabled = !creating && selectedBand != null,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Purple),
            ) {
                if (creating) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
                } else {
                    Text("👻 Lancer le Mode Fantôme", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}


@Composable
fun FantomeSessionScreen(sessionId: String) {
    val scope = rememberCoroutineScope()
    // Each value is held as a MutableState object rather than only as a delegated var, so the same
    // object can be passed to the suspend helpers below, and their writes recompose this screen.
    val statusState = remember { mutableStateOf<JSONObject?>(null) }
    var status by statusState
    val isSubmittedState = remember { mutableStateOf(false) }
    var isSubmitted by isSubmittedState
    val selectedSlotState = remember { mutableStateOf("flexible") }
    var selectedSlot by selectedSlotState
    val attemptsState = remember { mutableIntStateOf(2) }
    val answerState = remember { mutableStateOf("") }
    val resolvingState = remember { mutableStateOf(false) }
    var resolving by resolvingState

    // Local wrapper that binds this sessionId and statusState, so both effects reload the session
    // with the same arguments.
    suspend fun fetchStatus() = fetchSession(sessionId, statusState)

    // Initial load. Until it fills status, the polling effect's key is null and no loop starts.
    LaunchedEffect(Unit) { fetchStatus() }

    // Polls every 10 s while the session is still collecting or resolving
    LaunchedEffect(status?.optString("status")) {
        val s = status?.optString("status")
        if (s == "collecting" || s == "resolving") {
            while (true) {
                delay(10_000)
                fetchStatus()
            }
        }
    }

    val session = status
    // A null status means the first fetch has not produced a session, so only a spinner is shown
    // and the return skips everything below.
    if (session == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(BG),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = Purple)
        }
        return
    }

    // With no signed-in user, currentUid is null and no array entry can equal it, so hasAnswered
    // is false.
    val currentUid = FirebaseAuth.getInstance().currentUser?.uid
    // hasAnswered is true only when answeredUIDs is present and contains the current uid; a
    // missing array counts as not answered.
    val hasAnswered = session.optJSONArray("answeredUIDs")
        ?.let { arr -> (0 until arr.length()).any { arr.getString(it) == currentUid } }
        ?: false

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("👻", fontSize = 48.sp)
            Text(session.optString("question"), color = Color.White, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
            // A resolved session shows resultPlan's title and description when the object exists,
            // and otherwise only the heading.
            if (session.optString("status") == "resolved") {
                Text("🎉 L'IA a parlé !", color = Purple, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                val plan = session.optJSONObject("resultPlan")
                if (plan != null) {
                    Surface(
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp).fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = Color.White.copy(alpha = 0.06f),
                    ) {
                        Column(modifier = Modifier.padding(20.dp)) {
                            Text(plan.optString("title"), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text(plan.optString("description"), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
                        }
                    }
                }
            } else {
                // Missing counts read as 0, so a session without these fields shows "0/0
                // réponses"; with 3 of 5 members it reads "3/5 réponses".
                Text("${session.optInt("answersCount")}/${session.optInt("totalMembers")} réponses",
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }

        // The server list and the local isSubmitted flag are checked separately, so either one
        // hides the form. It also disappears as soon as the status leaves collecting.
        if (session.optString("status") == "collecting" && !hasAnswered && !isSubmitted) {
            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair is a slot id and its label; the id is what selectedSlot holds, and its
                // default "flexible" matches the first chip.
                for ((id, label) in listOf("flexible" to "Flexible", "samedi_soir" to "Sam. soir", "dimanche_midi" to "Dim. midi")) {
                    Surface(
                        modifier = Modifier.weight(1f).clickable { selectedSlot = id },
                        shape = RoundedCornerShape(12.dp),
                        color = if (selectedSlot == id) Purple else Color.White.copy(alpha = 0.08f),
                    ) {
                        Text(label, color = Color.White, fontSize = 13.sp, textAlign = TextAlign.Center,
                            modifier = Modifier.padding(vertical = 12.dp))
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            Button(
                onClick = {
                    scope.launch {
                        // The slot is the availability sent; the session is reloaded either way.
                        submitFantomeAnswer(sessionId, isSubmittedState, selectedSlotState, attemptsState, answerState, statusState)
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Purple),
            ) {
                Text("✅ Valider", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }

        // The confirmation is shown only while still collecting. In the resolving state neither
        // this block nor the form appears, only the count header.
        if ((hasAnswered || isSubmitted) && session.optString("status") == "collecting") {
            Column(modifier = Modifier.fillMaxWidth().padding(top = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("✅ Préférences envoyées !", color = TogezerMint, fontWeight = FontWeight.Bold)
                // Early resolution is offered only once at least one answer has been counted.
                if (session.optInt("answersCount") > 0) {
                    Spacer(Modifier.height(16.dp))
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // resolveFantomeSession receives resolvingState, which drives the
                                // disabled state and the label of this button, along with
                                // statusState for the displayed session.
                                resolveFantomeSession(sessionId, resolvingState, statusState)
                            }
                        },
                        enabled = !resolving,
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        // The label follows the same resolving flag that disables the button, so
                        // the waiting text and the blocked tap always appear together.
                        Text(if (resolving) "⏳ Résolution..." else "🪄 Résoudre maintenant",
                            color = Color.White.copy(alpha = 0.8f))
                    }
                }
            }
        }
    }
}
