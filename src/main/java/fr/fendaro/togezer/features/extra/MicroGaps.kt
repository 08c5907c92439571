/*
 * Turns a short typed thought into a new band through three steps held in the `step` state: the
 * user types text, the server analyses it, then the user reviews the suggestion and creates the
 * band. The Analyse button posts the transcript to `/api/bands/parse-voice`. A reply that carries
 * a name becomes a `BandSuggestion` and moves the screen to step 2; an empty name or a failed
 * request sends it back to step 0. The band is created only when the user taps the create button
 * at step 2. That tap checks for a signed-in Firebase user, calls `creerBande`, then reports the
 * band id through `onCreated` and closes the screen through `onDismiss`.
 */
package fr.fendaro.togezer.features.extra

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.features.social.BandFormData
import fr.fendaro.togezer.features.social.creerBande
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerViolet

import com.google.firebase.auth.FirebaseAuth

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * `onDismiss` runs when the back arrow is pressed at step 0 and after a successful creation.
 * `onCreated` receives the id of the `BandFormData` that was built for creation, and by default
 * does nothing.
 */
@Composable
fun BandVoiceCreationScreen(
    onDismiss: () -> Unit,
    onCreated: (bandId: String) -> Unit = {}
) {
    val context = LocalContext.current
    // Both buttons launch their network work in this scope, so that work is cancelled when the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()

    // 0 = saisie de la pensee, 1 = analyse IA, 2 = suggestion
    var step by remember { mutableStateOf(0) }
    // The transcript is not cleared when the step changes, so after a failed analysis or a restart
    // the user gets back their earlier text to edit.
    var transcript by remember { mutableStateOf("") }
    // Set only when an analysis succeeds with a non-empty name. Returning to step 0 does not clear
    // it; the next successful analysis replaces it.
    var suggestion by remember { mutableStateOf<BandSuggestion?>(null) }
    // True while a creation request is running; it disables the create button so a second tap
    // cannot start a second creation.
    var creating by remember { mutableStateOf(false) }

    Scaffold(
        containerColor = BackgroundDark,
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = { if (step > 0) step-- else onDismiss() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.precedent)
                        )
                    }
                },
                actions = { Text("${step + 1}/3", color = OnSurfaceMuted, fontSize = 12.sp, modifier = Modifier.padding(end = 16.dp)) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground)
            )
        }
    ) { p ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(p),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Each step value gets its own list items; any step outside 0 to 2 renders an empty
            // list.
            when (step) {

                // ── 1. Saisie de la pensee ──
                0 -> {
                    item {
                        Text(
                            stringResource(R.string.bande_vocale_saisie_instruction),
                            color = OnBackground, fontWeight = FontWeight.Black, fontSize = 18.sp
                        )
                        Text(
                            stringResource(R.string.bande_vocale_saisie_astuce),
                            color = OnSurfaceMuted, fontSize = 12.sp
                        )
                    }
                    item {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = Color.White.copy(alpha = 0.06f)
                        ) {
                            // `maxLines` limits how many lines are visible, not how much text can
                            // be typed.
                            TextField(
                                value = transcript,
                                onValueChange = { transcript = it },
                                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                                placeholder = { Text(stringResource(R.string.microgaps_placeholder)) },
                                maxLines = 4,
                                colors = TextFieldDefaults.colors(
                                    focusedTextColor = OnBackground,
                                    unfocusedTextColor = OnBackground,
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    cursorColor = TogezerViolet,
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent
                                )
                            )
                        }
                    }
                    item {
                        Button(
                            onClick = {
                                scope.launch {
                                    // Set before the request so the spinner replaces the input
                                    // while waiting. Every outcome below then moves the step to 0
                                    // or 2.
                                    step = 1
                                    // The request body holds the raw transcript and a fixed
                                    // language code. The returned `Result` is then handled by
                                    // `fold`.
                                    val result = TogezerApi.post(
                                        "/api/bands/parse-voice",
                                        JSONObject().put("transcript", transcript).put("lang", "fr")
                                    )
                                    result.fold(
                                        onSuccess = { obj ->
                                            val nom = obj.optString("bandName").trim()
                                            if (nom.isEmpty()) {
                                                Log.w("BandVoice", "🟥 parse-voice : reponse sans bandName")
                                                Toast.makeText(context, context.getString(R.string.microgaps_pas_de_nom), Toast.LENGTH_LONG).show()
                                                // Going back to step 0 keeps the transcript so the
                                                // user can rephrase it and analyse again.
                                                step = 0
                                            } else {
                                                // A blank emoji falls back to a default one. The
                                                // description may be empty, and step 2 then hides
                                                // it.
                                                suggestion = BandSuggestion(
                                                    name = nom,
                                                    emoji = obj.optString("emoji").ifBlank { "👥" },
                                                    description = obj.optString("description")
                                                )
                                                step = 2
                                            }
                                        },
                                        onFailure = { e ->
                                            Log.w("BandVoice", "🟥 parse-voice : ${e.message}")
                                            Toast.makeText(context, context.getString(R.string.microgaps_analyse_echouee), Toast.LENGTH_LONG).show()
                                            step = 0
                                        }
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = transcript.isNotBlank(),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet)
                        ) { Text(stringResource(R.string.microgaps_analyser)) }
                    }
                }

                // ── 2. Analyse IA en cours ──
                1 -> item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Shown only while step is 1.
                        CircularProgressIndicator(color = TogezerViolet)
                        Spacer(Modifier.height(16.dp))
                        Text("⚡️", fontSize = 32.sp)
                        Text(
                            stringResource(R.string.microgaps_analyse_en_cours),
                            color = OnBackground, fontWeight = FontWeight.Bold, fontSize = 16.sp
                        )
                    }
                }

                // ── 3. Bande suggeree : invitation au clic, creation uniquement au clic ──
                2 -> {
                    // If step is 2 without a suggestion, this returns from the list content lambda
                    // and nothing is rendered.
                    val s = suggestion ?: return@LazyColumn
                    item {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(s.emoji, fontSize = 56.sp)
                            Text(s.name, color = OnBackground, fontWeight = FontWeight.Black, fontSize = 22.sp)
                            // A blank description is left out instead of leaving an empty line.
                            if (s.description.isNotBlank()) {
                                Text(s.description, color = OnSurfaceMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                            }
                        }
                    }
                    item {
                        Button(
                            onClick = {
                                scope.launch {
                                    creating = true
                                    val data = BandFormData(name = s.name, emoji = s.emoji, description = s.description)
                                    // `runCatching` wraps both the sign-in check and the creation.
                                    // With no current user, `check` throws before `creerBande`
                                    // runs, and that case is handled like any other failure.
                                    val r = runCatching {
                                        check(FirebaseAuth.getInstance().currentUser != null) { "aucun utilisateur connecte" }
                                        creerBande(data)
                                    }
                                    // On success the steps run in order: a toast naming the band's
                                    // emoji, the `jalon` call, `onCreated` with the id, and
                                    // finally `onDismiss`.
                                    if (r.isSuccess) {
                                        Toast.makeText(context, context.getString(R.string.microgaps_bande_creee, s.emoji), Toast.LENGTH_LONG).show()
                                        context.jalon { triggerFirstBand() }
                                        onCreated(data.id)
                                        onDismiss()
                                    } else {
                                        // `exceptionOrNull` is non-null here because this branch
                                        // runs only when the result is a failure.
                                        val e = r.exceptionOrNull()!!
                                        Log.e("BandVoice", "🟥 creation de la bande : ${e.message}")
                                        Toast.makeText(context, context.getString(R.string.microgaps_creation_echouee), Toast.LENGTH_LONG).show()
                                    }
                                    // The flag is reset after both success and failure, so after a
                                    // failure the button becomes tappable again.
                                    creating = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !creating,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = TogezerMint)
                        ) {
                            val libelle = stringResource(R.string.microgaps_creer_la_bande)
                            Text(
                                "${s.emoji} $libelle", fontWeight = FontWeight.Bold, color = Color.White,
                                modifier = Modifier.clearAndSetSemantics { contentDescription = libelle }
                            )
                        }
                    }
                    item {
                        OutlinedButton(
                            onClick = { step = 0 },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp)
                        ) { Text(stringResource(R.string.microgaps_recommencer)) }
                    }
                }
            }
        }
    }
}
