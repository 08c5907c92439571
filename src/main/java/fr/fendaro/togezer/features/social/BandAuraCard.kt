/*
 * Shows a live group mood card for one band. Each member picks a mood, which is written to a
 * Firestore document under their uid. A snapshot listener over the band's aura collection then
 * rebuilds the shared view. The listener is the only path by which member data enters state: it
 * sets the member list, the user's own selection, the averaged gradient and the headline, and
 * Compose redraws the card from those values. Tapping a tile writes to Firestore and highlights
 * the tile at once, and the listener later echoes the stored document back. MOODS drives both the
 * tile grid and every colour and label lookup.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.components.FonctionAide
import fr.fendaro.togezer.ui.components.InfoFonction
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * bandId picks the walls document whose auras subcollection is both read and written; a new bandId
 * re-subscribes the listener.
 */
@Composable
fun BandAuraCard(bandId: String) {
    val firestore = FirebaseFirestore.getInstance()
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    // Stored as the member's name on each write, falling back to "Moi" when the account has no
    // display name.
    val displayName = FirebaseAuth.getInstance().currentUser?.displayName ?: "Moi"

    // Replaced wholesale on each snapshot, in snapshot document order; documents lacking a string
    // uid, moodId or emoji are dropped.
    var membersMood by remember { mutableStateOf<List<MemberMood>>(emptyList()) }
    // Set by setMood before the write and again when the listener reads the user's own document,
    // then compared against each tile to highlight it.
    var myMood by remember { mutableStateOf<String?>(null) }
    // Same gradient the listener restores when no usable moods arrive, so an empty band looks
    // identical before and after the first snapshot.
    var auraGradient by remember { mutableStateOf(listOf(TogezerMint.copy(alpha = 0.15f), Color(0xFF0A0E27))) }
    // Stays empty until at least one mood is read, and is only displayed while membersMood is
    // non-empty.
    var auraHeadline by remember { mutableStateOf("") }

    // Écouter les humeurs de tous les membres via Firestore
    // walls/{bandId}/auras/{uid}
    DisposableEffect(bandId) {
        // Listener errors are ignored: a null snapshot returns early and the previous state stays
        // on screen.
        val reg = firestore.collection("walls").document(bandId)
            .collection("auras")
            .addSnapshotListener { snapshot, _ ->
                snapshot ?: return@addSnapshotListener
                val moods = snapshot.documents.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null
                    val memberUid = data["uid"] as? String ?: return@mapNotNull null
                    val moodId = data["moodId"] as? String ?: return@mapNotNull null
                    val emoji = data["emoji"] as? String ?: return@mapNotNull null
                    // Side effect inside the mapping, which restores the user's stored mood from
                    // the server, for example on first open before any tap.
                    if (memberUid == uid) myMood = moodId
                    MemberMood(
                        uid = memberUid,
                        name = data["name"] as? String ?: "",
                        moodId = moodId,
                        emoji = emoji
                    )
                }
                membersMood = moods

                // Calculer le gradient aura du groupe
                if (moods.isNotEmpty()) {
                    // Mélanger les couleurs pour un gradient plurivalent
                    var red = 0f
                    var green = 0f
                    var blue = 0f
                    moods.forEach { m ->
                        MOODS.find { it.id == m.moodId }?.let { option ->
                            red += option.color.red
                            green += option.color.green
                            blue += option.color.blue
                        }
                    }
                    // Moyenne sur tous les membres, humeurs inconnues comprises
                    val count = moods.size.toFloat()
                    // Channels are summed per member, then divided by the member count. For
                    // example, party (1.0, 0.2, 0.4) and happy (1.0, about 0.84, 0) average to
                    // about (1.0, 0.52, 0.2), an orange-pink.
                    val avg = Color(red = red / count, green = green / count, blue = blue / count)
                    // Three stops: the average at 40% alpha, then at 15%, then the dark base. With
                    // default offsets, linearGradient runs them from the box's top-left to its
                    // bottom-right.
                    auraGradient = listOf(avg.copy(alpha = 0.4f), avg.copy(alpha = 0.15f), Color(0xFF0A0E27))
                    // Headline selon l'humeur dominante
                    val dominant = moods.groupBy { it.moodId }.maxByOrNull { it.value.size }?.key ?: ""
                    val domMood = MOODS.find { it.id == dominant }
                    // When the dominant id is not in MOODS, the headline falls back to "🌈 Mixte
                    // vibes".
                    auraHeadline = "${domMood?.emoji ?: "🌈"} ${domMood?.label ?: "Mixte"} vibes"
                } else {
                    auraGradient = listOf(TogezerMint.copy(alpha = 0.15f), Color(0xFF0A0E27))
                    auraHeadline = ""
                }
            }
        // Removing the registration when the card leaves composition or bandId changes stops
        // snapshots from writing into state that is no longer shown.
        onDispose { reg.remove() }
    }

    // Updates the highlight before the write is sent, so the tile reacts without waiting for the
    // listener round trip.
    fun setMood(m: MoodOption) {
        myMood = m.id
        // set() replaces the whole document at the user's uid, so each member keeps at most one
        // mood per band; the write's result is not observed.
        firestore.collection("walls").document(bandId)
            .collection("auras").document(uid)
            .set(
                hashMapOf(
                    "uid" to uid,
                    "name" to displayName,
                    "moodId" to m.id,
                    "emoji" to m.emoji,
                    "hex" to m.hex,
                    "updatedAt" to Timestamp.now()
                )
            )
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.White.copy(alpha = 0.03f),
        shape = RoundedCornerShape(20.dp),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f))
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.glossaire_aura_nom), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                InfoFonction(FonctionAide.AURA, taille = 13.sp)
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Mini « aura de bande »
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .background(
                        brush = Brush.linearGradient(auraGradient),
                        shape = RoundedCornerShape(16.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🌈", fontSize = 24.sp)
                    // Before anyone has a mood, the explanatory phrase takes the place of the
                    // headline.
                    if (membersMood.isEmpty()) {
                        Text(
                            stringResource(R.string.glossaire_aura_phrase),
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 12.dp),
                            textAlign = TextAlign.Center
                        )
                    } else {
                        Text(
                            auraHeadline,
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    // Aperçu des humeurs du groupe en emojis
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Caps the preview at eight emojis, in snapshot order, so the row fits
                        // inside the 80 dp box.
                        membersMood.take(8).forEach { m ->
                            Text(m.emoji, fontSize = 16.sp)
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text("Ton humeur", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // This hint under "Ton humeur" appears only while nobody in the band has set a mood.
            if (membersMood.isEmpty()) {
                Text(
                    stringResource(R.string.glossaire_aura_comment),
                    color = TogezerMint,
                    fontSize = 11.sp
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Four fixed columns over the eight MOODS entries make two rows within the fixed 130
            // dp height.
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.height(130.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each tile's fill, border and label style switch on whether its id equals myMood.
                items(MOODS) { m ->
                    val selected = myMood == m.id
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { setMood(m) },
                        color = if (selected) m.color.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.05f),
                        shape = RoundedCornerShape(14.dp),
                        border = if (selected) BorderStroke(1.5.dp, m.color) else BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
                    ) {
                        Column(modifier = Modifier.padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(m.emoji, fontSize = 18.sp)
                            Text(m.label, color = if (selected) m.color else Color.White.copy(alpha = 0.55f), fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * List order is the grid's tile order. The id is matched against stored moodId values, and the
 * Compose colour feeds both the tiles and the gradient average. The hex string is only written to
 * Firestore alongside the mood.
 */
private val MOODS = listOf(
    MoodOption("party", "🎉", "Fête", Color(0xFFFF3366), "#FF3366"),
    MoodOption("chill", "😌", "Chill", TogezerMint, "#2BD9A0"),
    MoodOption("hyped", "🔥", "Hyped", Color(0xFFFF6B35), "#FF6B35"),
    MoodOption("love", "💜", "Love", TogezerMint, "#6B5AF6"),
    MoodOption("tired", "🌙", "Fatigué", Color(0xFF636E72), "#636E72"),
    MoodOption("happy", "☀️", "Happy", Color(0xFFFFD700), "#FFD700"),
    MoodOption("zen", "🧘", "Zen", Color(0xFF00D2FF), "#00D2FF"),
    MoodOption("music", "🎶", "Musique", Color(0xFFE91E8C), "#E91E8C")
)
