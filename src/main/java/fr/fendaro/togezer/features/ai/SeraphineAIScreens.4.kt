package fr.fendaro.togezer.features.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

// Personality insights screen: loads the user's profile, shows a spinner while loading,
// a prompt when there is no profile, or the roles and fun facts.
// ─── Personality Insights Screen ──────────────────────────────────────────────
@Composable
fun PersonalityInsightsScreen() {
    val scope = rememberCoroutineScope()
    // Kept as a state object rather than only delegated so the button handler can write a fetched
    // profile into it and move the screen past the prompt.
    val profileState = remember { mutableStateOf<JSONObject?>(null) }
    var profile by profileState
    var loading by remember { mutableStateOf(true) }
    // Shared by the button handler and its label, so both see the same pending flag.
    val pendingState = remember { mutableStateOf(false) }

    val currentUser = FirebaseAuth.getInstance().currentUser
    val userId = currentUser?.uid.orEmpty()

    // Lecture directe Firestore quand l'utilisateur change
    LaunchedEffect(userId) {
        try {
            val doc = FirebaseFirestore.getInstance()
                .collection("personalityInsights")
                .document(userId)
                .get()
                .await()
            // A missing document leaves profile null, which shows the prompt rather than an empty
            // profile; null data on an existing document becomes an empty JSONObject, so every
            // field below falls back to its default.
            if (doc.exists()) {
                profile = JSONObject(doc.data ?: emptyMap<String, Any>())
            }
        } catch (e: Exception) {
            // Catching Exception would also swallow coroutine cancellation when the effect
            // restarts or leaves composition, so cancellation is rethrown and the coroutine still
            // ends instead of going on to clear the loading flag.
            if (e is CancellationException) throw e
            // Erreur de lecture : le profil reste vide
        }
        // Runs on success, on a missing document and on a failed read alike, so the spinner always
        // gives way to either the profile or the empty prompt.
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        when {
            // ── Chargement ────────────────────────────────────────────────
            loading -> {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 60.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = Purple) }
            }

            // ── Pas encore de profil ──────────────────────────────────────
            profile == null -> {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 60.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("🎭", fontSize = 56.sp)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.seraphineais_decouvre_ton_role_social),
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        stringResource(R.string.seraphineais_l_ia_analyse_mois),
                        color = Color.White.copy(.4f), fontSize = 13.sp
                    )
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = {
                            onButtonClick(
                                scope,
                                pendingState = pendingState,
                                profileState = profileState
                            )
                        },
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Purple)
                    ) { buttonLabel(pendingState, scope = this) }
                }
            }

            // ── Profil ────────────────────────────────────────────────────
            else -> {
                // Safe here only because the branches above have already handled loading and a
                // null profile.
                val p = profile!!
                // Missing or non-object roles fall back to an empty JSONObject, so the header
                // shows the 🎭 and "?" defaults instead of failing.
                val primary = p.optJSONObject("primaryRole") ?: JSONObject()
                val secondary = p.optJSONObject("secondaryRole") ?: JSONObject()
                @Suppress("UNUSED_VARIABLE")
                val stats = p.optJSONObject("stats") ?: JSONObject()

                // Header rôle
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 30.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(primary.optString("emoji", "🎭"), fontSize = 72.sp)
                    Text(
                        primary.optString("label", "?"),
                        color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black
                    )
                    Text(
                        primary.optString("description", ""),
                        color = Color.White.copy(.6f), fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 40.dp)
                    )
                }

                // Fun fact
                val funFact = p.optString("funFact", "").ifEmpty { null }
                if (funFact != null) {
                    Surface(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = Purple.copy(.08f)
                    ) {
                        funFactContent(funFact)
                    }
                }

                // Super power
                val superpower = p.optString("superpower", "").ifEmpty { null }
                if (superpower != null) {
                    Surface(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 4.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = Yellow.copy(.08f)
                    ) {
                        superpowerContent(superpower)
                    }
                }

                // Rôle secondaire
                Surface(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White.copy(.06f)
                ) {
                    cardContent(secondary)
                }
            }
        }
    }
}

// ─── Couleurs ────────────────────────────────────────────────────────────────
private val BG = TogezerNight
private val Purple = TogezerPink
private val Yellow = TogezerGold
