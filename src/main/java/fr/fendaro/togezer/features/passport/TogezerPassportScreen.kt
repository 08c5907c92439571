/*
 * Fetches the signed-in user's passport from the Togezer API and renders it as a profile card with
 * a stat grid, visited cities, tier and referral code. TogezerPassportScreen owns the load state
 * and shows one of three views: a spinner, the card plus share and close buttons, or an error
 * line. The fetched JSON is passed unchanged to PassportCard, along with its nested stats object.
 * Every field is read with org.json opt getters, so missing keys fall back to defaults instead of
 * throwing.
 */
package fr.fendaro.togezer.features.passport

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.ui.theme.SurfaceElevated
import fr.fendaro.togezer.ui.theme.TogezerDark2
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerPink
import org.json.JSONObject

/**
 * Passeport Togezer : carte profil avec 9 stats (Events/Organisés/Virées/Coups de cœur/Pulses/Messages/Bandes/Points/Villes),
 * villes visitées, partage Android, avatar initiale.
 */
@Composable
fun TogezerPassportScreen(
    onDismiss: () -> Unit = {},
) {
    // Holds the passport JSON object, or null until a successful response; together with loading
    // and errorMsg it decides which branch the Column renders.
    var passport by remember { mutableStateOf<JSONObject?>(null) }
    // Starts true so the first frame shows the spinner; the load effect clears it after either the
    // success or the failure path.
    var loading by remember { mutableStateOf(true) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The uid is read from FirebaseAuth on every recomposition and is the key of the load effect
    // below.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""

    // Runs once per uid and runs again only if the uid changes. If the call gives no JSON, or ok
    // is not true, the error branch is used. Errors are caught here, so loading is always reset
    // and the spinner cannot stay on screen.
    LaunchedEffect(uid) {
        try {
            // getOrNull turns a failed call into null; json?.optString then also yields null, and
            // the message falls back to "Erreur".
            val json = TogezerApi.get("/api/passport/$uid").getOrNull()
            if (json?.optBoolean("ok") == true) passport = json.optJSONObject("passport")
            else errorMsg = json?.optString("error") ?: "Erreur"
        } catch (e: Exception) {
            // An exception message can be null; in that case the error Text shows "Erreur" through
            // its own elvis fallback.
            errorMsg = e.message
        }
        loading = false
    }

    // Vertical scroll lets the card, share button and close button fit on short screens; the
    // padding is applied after the background, so the gradient still fills the whole screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(TogezerNight, SurfaceElevated)))
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The branches are checked in order. While loading is true, the spinner wins even if a
        // passport value has already been set; after loading, a null passport means the error
        // view.
        if (loading) {
            Spacer(Modifier.height(100.dp))
            CircularProgressIndicator(color = TogezerMint)
        } else if (passport != null) {
            // A delegated state var can't be smart-cast, so the value is read once into p; the
            // share lambda below also captures this snapshot.
            val p = passport!!
            // A response without stats gets an empty object, so every stat reads as 0 and the city
            // list is empty.
            val s = p.optJSONObject("stats") ?: JSONObject()

            // Carte passeport
            PassportCard(p, s)

            Spacer(Modifier.height(20.dp))

            // Partage Android
            Button(
                onClick = {
                    val txt = "🪪 Mon Passeport Togezer\n\n${p.optString("displayName", "")} — LVL ${p.optInt("level", 1)} ${p.optString("levelTitle", "")}\n📅 ${s.optInt("eventsTotal", 0)} events · 🏆 ${p.optInt("points", 0)} points\n✈️ ${s.optInt("trips", 0)} virées · 🌍 ${s.optInt("citiesVisited", 0)} villes\n\nRejoins-moi sur joinus.example !"
                    val share = Intent(Intent.ACTION_SEND).apply {
                        // A plain-text ACTION_SEND with EXTRA_TEXT lets any app that accepts
                        // shared text receive the summary.
                        type = "text/plain"
                        // The share text reads eventsTotal, trips and citiesVisited from stats,
                        // but points from the top-level passport, which matches the card's Points
                        // tile.
                        putExtra(Intent.EXTRA_TEXT, txt)
                    }
                    context.startActivity(Intent.createChooser(share, "Partager mon Passeport"))
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                contentPadding = PaddingValues(0.dp),
            ) {
                // The Button has a transparent container and zero content padding, so this Box's
                // gradient fills the full 56dp button and follows its rounded shape.
                Box(
                    modifier = Modifier.fillMaxSize()
                        .background(Brush.horizontalGradient(listOf(TogezerMint, Color(0xFF3B82F6))), RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("📤 Partager mon Passeport", color = Color.Black, fontWeight = FontWeight.Black, fontSize = 15.sp)
                }
            }

            Spacer(Modifier.height(12.dp))
            // Closing is delegated to the caller; the default onDismiss does nothing.
            TextButton(onClick = onDismiss) { Text("Fermer", color = Color.White.copy(alpha = 0.6f)) }
        } else {
            // Shown after loading when no passport was stored. For example, a thrown exception
            // with a null message displays "😕 Erreur".
            Text("😕 ${errorMsg ?: "Erreur"}", color = TogezerPink)
        }
    }
}

@Composable
private fun PassportCard(p: JSONObject, s: JSONObject) {
    // Default values apply only when a key is absent, so a card can render even from a sparse
    // passport object.
    val displayName = p.optString("displayName", "Togezer")
    val level = p.optInt("level", 1)
    val levelTitle = p.optString("levelTitle", "Débutant")
    val points = p.optInt("points", 0)
    // The tier string is compared case-sensitively in the footer; only the exact values "vip" and
    // "premium" get special styling.
    val tier = p.optString("tier", "standard")
    val memberSince = p.optString("memberSince", "")
    val refCode = p.optString("refCode", "")
    // Copies the JSON array into a Kotlin list by index; a missing or non-array cities field gives
    // an empty list, and the cities section is then hidden.
    val cities = s.optJSONArray("cities")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()

    // The border gradient only varies alpha, from 0.4 to 0.2 on the mint colour.
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = TogezerDark2,
        border = BorderStroke(1.5.dp, Brush.linearGradient(
            listOf(TogezerMint.copy(alpha = 0.4f), TogezerMint.copy(alpha = 0.2f))
        )),
    ) {
        Column {
            // Header bar
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                Text("TOGEZER", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
                Spacer(Modifier.weight(1f))
                Text("PASSEPORT", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
            }

            // Hero name + avatar
            Row(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(64.dp).clip(CircleShape)
                        .background(Brush.linearGradient(listOf(TogezerMint, TogezerMint))),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar shows the uppercased first character of the display name, e.g.
                    // "marie" → "M".
                    Text(displayName.take(1).uppercase(), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(displayName, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Surface(shape = RoundedCornerShape(6.dp), color = TogezerMint.copy(alpha = 0.15f)) {
                            Text("LVL $level", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = TogezerMint, fontSize = 10.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                        }
                        Text(levelTitle, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    // The "member since" line is hidden when the field is absent, because the
                    // default above leaves memberSince empty.
                    if (memberSince.isNotEmpty()) Text("Membre depuis $memberSince", color = Color.White.copy(alpha = 0.3f), fontSize = 10.sp)
                }
            }

            Spacer(Modifier.height(12.dp))
            Divider(color = Color.White.copy(alpha = 0.06f))

            // 9 Stats grid
            val stats = listOf(
                Triple("📅", s.optInt("eventsTotal", 0).toString(), "Events"),
                Triple("⭐", s.optInt("eventsOrganized", 0).toString(), "Organisés"),
                Triple("✈️", s.optInt("trips", 0).toString(), "Virées"),
                Triple("❤️", s.optInt("coupsDeCoeur", 0).toString(), "Coups de cœur"),
                Triple("⚡", s.optInt("pulses", 0).toString(), "Pulses"),
                Triple("💬", s.optInt("messagesSent", 0).toString(), "Messages"),
                Triple("👥", s.optInt("bands", 0).toString(), "Bandes"),
                Triple("🏆", points.toString(), "Points"),
                Triple("🌍", s.optInt("citiesVisited", 0).toString(), "Villes"),
            )
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Nine triples chunked by three give three rows of three tiles. If a tile is
                // added, the last row holds fewer tiles; each one has weight 1f, so a single
                // leftover tile would take the whole row width.
                stats.chunked(3).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        // Destructuring the Triple gives emoji, value and label; all three are
                        // already strings, so the tiles need no further formatting.
                        row.forEach { (emoji, value, label) ->
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(emoji, fontSize = 18.sp)
                                Text(value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                                Text(label, color = Color.White.copy(alpha = 0.4f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // Villes
            if (cities.isNotEmpty()) {
                Divider(color = Color.White.copy(alpha = 0.06f))
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("VILLES VISITÉES", color = Color.White.copy(alpha = 0.3f), fontSize = 9.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                    Spacer(Modifier.height(4.dp))
                    // The cities are shown in their array order, joined with a middle dot, e.g.
                    // ["Paris","Lyon"] → "Paris · Lyon".
                    Text(cities.joinToString(" · "), color = TogezerMint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // Footer tier + ref
            Divider(color = Color.White.copy(alpha = 0.06f))
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                // "vip" maps to a crown, "premium" to a star, and any other value, including the
                // "standard" default, to a ticket.
                val tierEmoji = if (tier == "vip") "👑" else if (tier == "premium") "⭐" else "🎫"
                val tierText = tier.uppercase()
                // clearAndSetSemantics replaces the emoji and text with just the uppercased tier
                // name, so screen readers announce e.g. "VIP" rather than the emoji.
                Text(
                    "$tierEmoji $tierText",
                    modifier = Modifier.clearAndSetSemantics { contentDescription = tierText },
                    color = if (tier == "vip") TogezerGold else Color.White.copy(alpha = 0.5f),
                    fontSize = 10.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp,
                )
                // The weighted spacer pushes the referral code to the right edge, even when the
                // tier label is short.
                Spacer(Modifier.weight(1f))
                // The referral code line is omitted when the field is absent, which leaves the
                // tier label alone in the footer row.
                if (refCode.isNotEmpty()) {
                    Text("REF: $refCode", color = Color.White.copy(alpha = 0.3f), fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}
