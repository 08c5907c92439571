package fr.fendaro.togezer.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerNight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Challenge categories: key and "emoji label" (the emoji is the label's first two chars). */
val CATS = listOf(
    "soiree" to "🎉 Soirée",
    "sport" to "🏃 Sport",
    "bouffe" to "🍕 Bouffe",
    "musique" to "🎤 Musique",
    "voyage" to "🌍 Voyage",
)

/** Reads the newest challenges of `eventChallenges`, marking the ones I liked or took up. */
fun loadChallenges(scope: CoroutineScope, db: FirebaseFirestore, loading: MutableState<Boolean>, uid: String, challenges: MutableState<List<TGZChallenge>>) {
    // The whole read runs in one launched coroutine, so the call returns before any data arrives.
    scope.launch {
        loading.value = true
        // Any failure of the query or of the mapping is caught here. The previous list stays, and
        // the loading flag is still cleared below.
        runCatching {
            // Newest first by createdAt, capped at 50 documents. A missing score, likes or
            // responses reads 0 and a missing emoji reads 🎉. likedBy and acceptedBy lists that are
            // absent or of another type count as empty, so both flags are false.
            db.collection("eventChallenges").orderBy("createdAt", Query.Direction.DESCENDING).limit(50).get().await().documents.map { d ->
                TGZChallenge(
                    id = d.id, creatorName = d.getString("creatorName") ?: "", eventTitle = d.getString("eventTitle") ?: "",
                    category = d.getString("category") ?: "", score = d.getLong("score")?.toInt() ?: 0, emoji = d.getString("emoji") ?: "🎉",
                    text = d.getString("challengeText") ?: "", photoURL = d.getString("photoURL"),
                    likes = d.getLong("likes")?.toInt() ?: 0, responses = d.getLong("responses")?.toInt() ?: 0,
                    hasLiked = uid in (d.get("likedBy") as? List<*>).orEmpty(), hasAccepted = uid in (d.get("acceptedBy") as? List<*>).orEmpty(),
                )
            }
        }.onSuccess { challenges.value = it }
        // Cleared on both success and failure, so the empty-state message can show after a failed
        // first load.
        loading.value = false
    }
}

/** One challenge: its event, score and text, with like and take-up buttons. */
@Suppress("UNCHECKED_CAST")
@Composable
fun DefisChallengeContent(ch: TGZChallenge, uid: String, scope: CoroutineScope, db: FirebaseFirestore, loading: MutableState<out Any>, challenges: MutableState<out Any>) {
    // The casts are unchecked. Callers must pass a Boolean flag and a list of TGZChallenge, since
    // a wrong type fails only where the value is later used.
    val chargement = loading as MutableState<Boolean>
    val liste = challenges as MutableState<List<TGZChallenge>>
    Column(Modifier.fillMaxWidth().padding(14.dp).semantics(properties = ChallengeContentDescription(ch))) {
        // The score is printed over 10, matching the 0 to 10 range that the creation form allows.
        Text("${ch.emoji} ${ch.eventTitle} · ${ch.score}/10", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Text(ch.text, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
        Text(ch.creatorName, color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
        Row {
            // Both buttons get the same scope, database and states, so their handlers receive the
            // shared list and loading flag.
            TextButton(onClick = ChallengeLikeAction(ch, uid, scope, db, chargement, liste), modifier = Modifier.testTag("Defis.btn.like.${ch.id}")) {
                ChallengeLikeLabel(ch)(this)
            }
            TextButton(onClick = ChallengeAcceptAction(ch, uid, scope, db, chargement, liste), modifier = Modifier.testTag("Defis.btn.relever.${ch.id}")) {
                ChallengeAcceptLabel(ch)(this)
            }
        }
    }
}

/** "Défis": challenges launched after an event, to like and take up; "＋" launches one. */
@Composable
fun DefisScreen(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val db = FirebaseFirestore.getInstance()
    val user = FirebaseAuth.getInstance().currentUser
    // A signed-out user gets an empty uid, and the launch button stays disabled while the uid is
    // empty.
    val uid = user?.uid ?: ""
    // Starts true so that nothing claims the list is empty before the first fetch ends.
    val loading = remember { mutableStateOf(true) }
    val challenges = remember { mutableStateOf<List<TGZChallenge>>(emptyList()) }
    val showCreate = remember { mutableStateOf(false) }
    val cat = remember { mutableStateOf(CATS.first().first) }
    val eventTitle = remember { mutableStateOf("") }
    // Defaults to 8. The − and + buttons keep it within 0 to 10, so + at 10 does nothing.
    val score = remember { mutableIntStateOf(8) }
    val text = remember { mutableStateOf("") }
    // Keyed on Unit, so it runs once while the screen stays composed and does not restart on
    // recomposition.
    LaunchedEffect(Unit) { loadChallenges(scope, db, loading, uid, challenges) }

    LazyColumn(Modifier.fillMaxSize().background(TogezerNight).testTag("Defis.liste"), contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Fermer", tint = Color.White) }
                Text("🏆 Défis", color = TogezerGold, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                TextButton(onClick = { showCreate.value = !showCreate.value }, modifier = Modifier.testTag("Defis.btn.nouveau")) { Text("＋") }
            }
        }
        if (showCreate.value) item {
            Column {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chip shows the label while the state keeps only the key, for example
                    // "sport".
                    items(CATS) { (k, l) -> FilterChip(cat.value == k, { cat.value = k }, label = { Text(l) }) }
                }
                OutlinedTextField(eventTitle.value, { eventTitle.value = it }, label = { Text("Événement") }, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Note : ${score.intValue}/10", color = Color.White, modifier = Modifier.weight(1f))
                    TextButton(onClick = { if (score.intValue > 0) score.intValue-- }) { Text("−") }
                    TextButton(onClick = { if (score.intValue < 10) score.intValue++ }) { Text("+") }
                }
                OutlinedTextField(text.value, { text.value = it }, label = { Text("Le défi") }, modifier = Modifier.fillMaxWidth().testTag("Defis.champ.texte"))
                Button(onClick = {
                    scope.launch {
                        // runCatching drops any exception from the creation helper, so a failure
                        // shows no message on this screen.
                        runCatching { createChallenge(db, uid, user?.displayName ?: "", cat, eventTitle, score, text, showCreate, scope, loading, challenges) }
                    }
                }, enabled = text.value.isNotBlank() && uid.isNotEmpty(), modifier = Modifier.testTag("Defis.btn.lancer")) { Text("Lancer le défi") }
            }
        }
        // Shown only after loading ends with an empty list, so it does not flash during the first
        // fetch.
        if (!loading.value && challenges.value.isEmpty()) item {
            Text("Aucun défi pour l'instant.", color = Color.White.copy(alpha = 0.5f))
        }
        val lignes = DefisItemsContent(challenges.value, uid, scope, db, loading, challenges)
        // The key lambda reads a challenge's Firestore document id. Ids are unique within a
        // collection, as lazy list keys must be, and they keep a row's state attached to its
        // challenge when the list is reloaded.
        @Suppress("UNCHECKED_CAST")
        val cle = DefisItemsKey({ (it as TGZChallenge).id }, challenges.value) as (Int) -> Any
        // Row content comes from the helper built above with the same states, called with the item
        // scope and the row index.
        items(challenges.value.size, key = cle) { lignes(this, it) }
    }
}
