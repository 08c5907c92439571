/*
 * Builds the AI organizer screen from remembered state holders: the typed intent, the loading
 * flag, the proposals, the selected proposal, the picked band, the creating and created flags, and
 * the invitation count. The propose button hands these holders to requestProposals and the create
 * button hands them to createPlan, so those functions get the mutable holders themselves rather
 * than snapshot values. Once created is true, a success line and a done button replace the
 * proposal cards and the create button.
 */
package fr.fendaro.togezer.features.organizer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.features.social.BandeChoisie
import fr.fendaro.togezer.features.social.ChoixDeBande
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Organisateur IA : une envie en texte libre → les propositions de l'agent → le plan choisi est
 * créé pour la bande choisie, avec les invitations.
 */
@Composable
fun OrganizerScreen(bandId: String? = null, onBack: () -> Unit = {}) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val input = remember { mutableStateOf("") }
  val loading = remember { mutableStateOf(false) }
  val proposals = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
  val selected = remember { mutableStateOf<JSONObject?>(null) }
  val created = remember { mutableStateOf(false) }
  val creating = remember { mutableStateOf(false) }
  val bande = remember { mutableStateOf<BandeChoisie?>(null) }
  // mutableIntStateOf stores the count as a primitive int; it is only shown in the success line.
  val invitesSent = remember { mutableIntStateOf(0) }

  Column(
    Modifier.fillMaxSize().background(BackgroundDark).verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    TextButton(onClick = onBack, content = ComposableSingletons.backLabel)
    Text("🪄 Organisateur IA", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
    // The band picker starts with bandId preselected and writes the user's choice into bande.
    ChoixDeBande(bande.value, preselection = bandId) { bande.value = it }
    OutlinedTextField(
      value = input.value, onValueChange = { input.value = it },
      placeholder = ComposableSingletons.intentPlaceholder,
      modifier = Modifier.fillMaxWidth().testTag("Organizer.intent"),
    )
    // Sends the picked band's id, falling back to the bandId argument (which may itself be null)
    // when nothing is picked. The button is enabled only with non-blank input and no request in
    // flight, so tapping again while loading can't start a second request.
    Button(
      onClick = { scope.launch { requestProposals(bande.value?.id ?: bandId, loading, proposals, selected, created, input) } },
      enabled = input.value.isNotBlank() && !loading.value,
      modifier = Modifier.fillMaxWidth().testTag("Organizer.btn.proposer"),
    ) { Text("✨ Proposer des plans") }
    if (loading.value) CircularProgressIndicator(color = TogezerMint)

    if (created.value) {
      Text("🎉 Plan créé · ${invitesSent.intValue} invitation(s) envoyée(s)", color = TogezerMint, fontWeight = FontWeight.Bold)
      Button(onClick = onBack, content = ComposableSingletons.doneLabel)
    } else {
      // Proposals are compared with the selection by reference (===), so a refreshed list of new
      // JSONObject instances loses the highlight even when the content matches. Tapping a card
      // makes it the selection.
      proposals.value.forEach { p ->
        val choisi = selected.value === p
        Surface(
          modifier = Modifier.fillMaxWidth().clickable { selected.value = p },
          shape = RoundedCornerShape(14.dp),
          color = Color.White.copy(alpha = if (choisi) 0.1f else 0.04f),
          border = BorderStroke(1.dp, if (choisi) TogezerMint else Color.White.copy(alpha = 0.08f)),
        ) {
          Column(Modifier.padding(12.dp)) {
            Text("${p.optString("emoji")} ${p.optString("title")}", color = Color.White, fontWeight = FontWeight.Bold)
            // Blank parts are skipped before joining: a date "samedi" with an empty location gives
            // just "samedi". optString returns "" for a missing key, so absent fields disappear as
            // well.
            Text(listOf(p.optString("date"), p.optString("location")).filter { it.isNotBlank() }.joinToString(" · "),
              color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
            Text(p.optString("reasoning"), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
          }
        }
      }
      // The create button exists only once a proposal is selected. It stays disabled until a band
      // is picked and while a creation is running, and until a band is picked its label asks for
      // one.
      if (selected.value != null) {
        Button(
          onClick = { scope.launch { createPlan(creating, selected, bande, invitesSent, created, context) } },
          enabled = !creating.value && bande.value != null,
          modifier = Modifier.fillMaxWidth().testTag("Organizer.btn.creer"),
        ) { Text(if (bande.value == null) "Choisis une bande" else "Créer le plan pour ${bande.value?.nom}") }
      }
    }
  }
}
