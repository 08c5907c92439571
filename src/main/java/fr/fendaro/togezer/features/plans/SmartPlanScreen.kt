package fr.fendaro.togezer.features.plans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fendaro.togezer.R
import fr.fendaro.togezer.features.social.ParsedIntent
import fr.fendaro.togezer.features.social.parseVoiceIntent
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerCoral
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import kotlinx.coroutines.launch

/** Plan tiré d'une phrase : ce que l'analyse a compris, et les briques qui restent vides. */
internal fun ParsedIntent.enSmartPlan(): SmartPlan {
    val manque = listOfNotNull(
        MissingBrick("date", "Date", "high", "Propose deux ou trois dates à la bande", "calendar").takeIf { date.isBlank() },
        MissingBrick("destination", "Lieu", "high", "Où ça se passe ?", "mappin").takeIf { destination.isBlank() },
        MissingBrick("guests", "Invités", "medium", "Combien vous serez ?", "person.2.fill").takeIf { participants <= 0 },
        MissingBrick("budget", "Budget", "low", "Une fourchette par personne", "eurosign.circle").takeIf { budget.isBlank() },
    )
    val remplis = 4 - manque.size
    return SmartPlan(
        template = type.ifBlank { "sortie" }, schemaID = type.ifBlank { "sortie" }, title = title, destination = destination,
        dateStart = date, duration = duration, guestCount = participants.takeIf { it > 0 }, budget = budget,
        confidence = remplis / 4.0, missingBricks = manque,
    )
}

/** Lignes « EXTRAIT » : (emoji, texte) des champs remplis. */
internal fun SmartPlan.extrait(): List<Pair<String, String>> = listOfNotNull(
    title.takeIf { it.isNotBlank() }?.let { "🎯" to it },
    destination.takeIf { it.isNotBlank() }?.let { "📍" to it },
    dateStart.takeIf { it.isNotBlank() }?.let { "📅" to it },
    duration.takeIf { it.isNotBlank() }?.let { "⏱️" to it },
    guestCount?.let { "👥" to "$it" },
    budget.takeIf { it.isNotBlank() }?.let { "💶" to it },
)

private val ICONES = mapOf("calendar" to "📅", "mappin" to "📍", "person.2.fill" to "👥", "eurosign.circle" to "💶")

/** Libellé et conseil des briques que [enSmartPlan] laisse vides, dans la langue de l'app. */
private val TEXTES_BRIQUES = mapOf(
    "date" to (R.string.smartplan_brique_date to R.string.smartplan_conseil_date),
    "destination" to (R.string.smartplan_brique_lieu to R.string.smartplan_conseil_lieu),
    "guests" to (R.string.smartplan_brique_invites to R.string.smartplan_conseil_invites),
    "budget" to (R.string.smartplan_brique_budget to R.string.smartplan_conseil_budget),
)

@Composable
internal fun SmartPlanBrickContent(brick: MissingBrick) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(ICONES[brick.icon] ?: "⭐", fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            val textes = TEXTES_BRIQUES[brick.brick]
            Text(textes?.let { stringResource(it.first) } ?: brick.label, color = OnBackground, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            (textes?.let { stringResource(it.second) } ?: brick.suggestion)?.let { Text(it, color = OnSurfaceMuted, fontSize = 12.sp) }
        }
        val c = when (brick.priority) { "high" -> TogezerCoral; "low" -> OnSurfaceMuted; else -> TogezerGold }
        Box(Modifier.size(8.dp).clip(CircleShape).background(c))
    }
}

@Composable
internal fun SmartPlanPairContent(emoji: String, text: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(emoji, fontSize = 16.sp)
        Spacer(Modifier.width(10.dp))
        Text(text, color = OnBackground, fontSize = 14.sp)
    }
}

/** ZenPlan : une phrase décrit le plan, l'analyse en extrait les briques et liste celles à compléter. */
@Composable
fun SmartPlanScreen(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var texte by remember { mutableStateOf("") }
    var enCours by remember { mutableStateOf(false) }
    var plan by remember { mutableStateOf<SmartPlan?>(null) }
    var echec by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ZenPlanTitle() },
                actions = { IconButton(onClick = onDismiss) { CloseIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark, titleContentColor = OnBackground),
            )
        },
        containerColor = BackgroundDark,
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad).testTag("SmartPlan.list"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                OutlinedTextField(texte, { texte = it }, Modifier.fillMaxWidth(), placeholder = { Text(stringResource(R.string.smartplan_invite)) }, minLines = 2)
                Button(
                    onClick = {
                        enCours = true; echec = false
                        scope.launch { plan = parseVoiceIntent(texte.trim())?.enSmartPlan(); echec = plan == null; enCours = false }
                    },
                    enabled = texte.isNotBlank() && !enCours, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = TogezerMint),
                ) { Text(stringResource(R.string.smartplan_analyser), color = Color.White, fontWeight = FontWeight.Bold) }
                if (echec) Text(stringResource(R.string.smartplan_echec), color = TogezerCoral, fontSize = 12.sp)
            }
            plan?.let { p ->
                val paires = p.extrait()
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(36.dp).clip(CircleShape).background(TogezerGold.copy(alpha = 0.15f))) { CrownLabel() }
                        Spacer(Modifier.width(10.dp))
                        Text("${(p.confidence * 100).toInt()} %", color = TogezerGold, fontWeight = FontWeight.Bold)
                    }
                }
                if (paires.isNotEmpty()) {
                    item { ExtraitLabel() }
                    items(paires.size, itemContent = PairItemContent(paires) as @Composable LazyItemScope.(Int) -> Unit)
                }
                if (p.missingBricks.isNotEmpty()) {
                    item { CompleteLabel() }
                    items(p.missingBricks.size, itemContent = BrickItemContent(p.missingBricks) as @Composable LazyItemScope.(Int) -> Unit)
                }
            }
        }
    }
}
