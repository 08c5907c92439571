/*
 * Shows the agent's proposals for the link that opened the screen, and turns a tap on one into
 * in-app navigation. AgentHubScreen builds the request path from the link, fetches it once per
 * path and maps the JSON array to Proposal rows. A null list means the fetch is still running.
 * When a Concierge link names a proposal, that card is tinted. A tap hands the card's deeplink to
 * ouvrir, which parses it with DeepLinkRouter. An event is opened directly and any other known
 * link is published through MainActivity.lienDemande; then the hub dismisses itself.
 */
package fr.fendaro.togezer.features.agent

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.MainActivity
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.data.potes.OuverturesDemandees
import fr.fendaro.togezer.features.config.DeepLink
import fr.fendaro.togezer.features.config.DeepLinkRouter
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerMint

/**
 * Agent Hub : les propositions de l'agent, ouvert par un lien agent-checkpoint (le point d'étape
 * d'un workflow), agent-respond (la réponse attendue d'un membre) ou concierge (une proposition).
 * Toucher une proposition ouvre son lien dans l'app.
 */
@Composable
fun AgentHubScreen(lien: DeepLink, onDismiss: () -> Unit = {}) {
    // Null until the fetch finishes. A failed request ends as an empty list rather than null, so
    // it shows the empty message instead of the spinner.
    var proposals by remember { mutableStateOf<List<Proposal>?>(null) }
    // Query values are percent-encoded. For example, an AgentRespond with workflowId "a b" and uid
    // "u1" gives /api/agent/proposals?workflowId=a%20b&uid=u1. A Concierge link without proposalId
    // gives the bare path.
    val chemin = when (lien) {
        is DeepLink.AgentCheckpoint -> "/api/agent/proposals?workflowId=${Uri.encode(lien.workflowId)}"
        is DeepLink.AgentRespond -> "/api/agent/proposals?workflowId=${Uri.encode(lien.workflowId)}&uid=${Uri.encode(lien.uid)}"
        is DeepLink.Concierge -> "/api/agent/proposals" + (lien.proposalId?.let { "?proposalId=${Uri.encode(it)}" } ?: "")
        else -> "/api/agent/proposals"
    }
    // Keyed on the path, so a link with other parameters cancels the running fetch and starts a
    // new one. Recompositions with the same path do not fetch again.
    LaunchedEffect(chemin) {
        val arr = TogezerApi.get(chemin).getOrNull()?.optJSONArray("proposals")
        // A missing array counts as length zero and entries that are not objects are dropped.
        // Missing string fields become empty, except the emoji, which falls back to ✨.
        proposals = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            arr?.optJSONObject(i)?.let {
                Proposal(it.optString("id"), it.optString("title"), it.optString("description"), it.optString("emoji", "✨"), it.optString("deeplink"))
            }
        }
    }

    // Scrollable column: the header row comes first, then the spinner, the empty message or the
    // proposal cards.
    Column(
        Modifier.fillMaxSize().background(BackgroundDark).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { ComposableSingletons.title() }
            // The close button only calls onDismiss and opens no link.
            IconButton(onClick = onDismiss, content = ComposableSingletons.closeIcon)
        }
        // Local copy so the null check below smart-casts to a non-null list in the later branches.
        val liste = proposals
        when {
            // Shown while proposals is still null, before the fetch result arrives.
            liste == null -> CircularProgressIndicator(color = TogezerMint)
            liste.isEmpty() -> Text("Aucune proposition de l'agent pour l'instant.", color = Color.White.copy(alpha = 0.5f))
            else -> liste.forEach { p ->
                Surface(
                    modifier = Modifier.fillMaxWidth().testTag("AgentHub.proposal.${p.id}").clickable {
                        // ouvrir runs before onDismiss, so the link is routed even though the hub
                        // is closing.
                        ouvrir(p.deeplink)
                        onDismiss()
                    },
                    shape = RoundedCornerShape(14.dp),
                    color = if (lien is DeepLink.Concierge && lien.proposalId == p.id) TogezerMint.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.05f),
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(p.emoji, fontSize = 24.sp)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(p.title, color = Color.White, fontWeight = FontWeight.Bold)
                            // The description line is left out when blank, so such a card shows
                            // only its title.
                            if (p.description.isNotBlank()) Text(p.description, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/** Le lien d'une proposition : un événement s'ouvre en plein écran, le reste passe par la demande de lien. */
private fun ouvrir(deeplink: String) {
    // Blank deeplinks, which missing fields produce, make a tap only close the hub.
    if (deeplink.isBlank()) return
    // Unknown parses are dropped without navigation. Any other non-event link is handed to
    // MainActivity.lienDemande for the app to act on.
    when (val l = DeepLinkRouter.parse(Uri.parse(deeplink))) {
        is DeepLink.Event -> OuverturesDemandees.ouvrirEvenement(l.id)
        DeepLink.Unknown -> Unit
        else -> MainActivity.lienDemande.value = l
    }
}
