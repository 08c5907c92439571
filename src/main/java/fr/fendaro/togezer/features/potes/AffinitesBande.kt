/*
 * Loads the current user's social graph from the API whenever the band changes and keeps only
 * entries for the band's members. Each entry becomes a DNAFriend, and the cards are shown sorted
 * by global score. The list state takes three forms: null while loading, empty when nothing
 * matched or could be loaded, and filled otherwise.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.features.social.DNAFriend
import fr.fendaro.togezer.features.social.EmptyState
import fr.fendaro.togezer.features.social.FriendCard
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.TogezerMint

/** Affinités d'une bande : mon ADN social avec chacun de ses membres, le plus proche d'abord. */
@Composable
fun AffinitesBande(bande: BandeUI, onDismiss: () -> Unit) {
    val moi = FirebaseAuth.getInstance().currentUser?.uid
    // Reset to null whenever the band id changes, which brings back the spinner until the new load
    // ends.
    var amis by remember(bande.id) { mutableStateOf<List<DNAFriend>?>(null) }
    LaunchedEffect(bande.id) {
        // With no signed-in user, a failed call or no graph array, graphe is null and the range
        // below is 0 until 0. The result is then an empty list, so the empty state shows instead
        // of the spinner.
        val graphe = moi?.let { TogezerApi.get("/api/social-dna/$it").getOrNull() }?.optJSONArray("graph")
        // graphe!! is only reached when the length is above zero, so it never runs on null.
        amis = (0 until (graphe?.length() ?: 0)).map { graphe!!.getJSONObject(it) }
            .filter { it.optString("friendUID") in bande.memberUIDs }
            .map { o ->
                val ts = o.optJSONObject("typeScores")
                // typeScores becomes a map from each key to its integer, or an empty map when the
                // object is absent. Missing numeric fields read as 0 through optInt.
                DNAFriend(o.optString("friendUID"), o.optString("friendName"), o.optInt("global"), o.optInt("events"),
                    o.optInt("messages"), o.optInt("pulses"), ts?.keys()?.asSequence()?.associateWith { ts.optInt(it) } ?: emptyMap())
            }
            .sortedByDescending { it.global }
    }
    Column(Modifier.fillMaxSize().background(BackgroundDark)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("🎯 ${stringResource(R.string.potes_086_affinity_title)} · ${bande.name}", color = OnBackground, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val liste = amis
            // The null check must come before isEmpty, because null means the load is still
            // running.
            when {
                liste == null -> item { CircularProgressIndicator(color = TogezerMint) }
                liste.isEmpty() -> item { EmptyState("🧬", stringResource(R.string.adn_non_calcule), stringResource(R.string.adn_non_calcule_sous)) }
                else -> items(liste) { FriendCard(it) }
            }
        }
    }
}
