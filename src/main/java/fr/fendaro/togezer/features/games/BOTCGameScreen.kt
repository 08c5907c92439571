/*
 * Runs a Blood on the Clocktower table for a storyteller on one device, through a single
 * composable whose remembered state holds the player list, the current phase and the night and day
 * counters. Play moves from SETUP to DISTRIBUTION, then FIRST_NIGHT, then alternates DAY and NIGHT
 * until the day screen's win check switches to GAME_OVER. That screen's button resets the state
 * back to SETUP. Every branch of the phase switch reads the same players list and replaces it with
 * an updated copy, never changing it in place, so each edit triggers recomposition. The role
 * catalogue supplies teams, emojis and ordering values, and a grimoire panel below the phases
 * shows each player's role, life state and poison mark.
 */
package fr.fendaro.togezer.features.games

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.auth.FirebaseAuth

import fr.fendaro.togezer.R
import fr.fendaro.togezer.data.api.TogezerBackendConfig
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerGrey
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// ─── Rôles Blood on the Clocktower (Trouble Brewing) ────
val TROUBLE_BREWING_ROLES = listOf(
    // BONS — Villageois
    BOTCRole("washerwoman", "Lavandière", "🧺", "good", "Sait qu'un des 2 joueurs est un rôle précis.", 1),
    BOTCRole("librarian", "Bibliothécaire", "📚", "good", "Sait qu'un des 2 joueurs est un Outsider.", 2),
    BOTCRole("empath", "Empathe", "💜", "good", "Sait combien de ses voisins sont mauvais.", 3),
    BOTCRole("investigator", "Enquêteur", "🔍", "good", "Sait qu'un des 2 joueurs est un Sbire.", 4),
    BOTCRole("chef", "Chef", "👨‍🍳", "good", "Sait combien de paires mauvaises sont voisines.", 5),
    BOTCRole("fortune_teller", "Voyante", "🔮", "good", "Chaque nuit, choisit 2 joueurs : sait si l'un d'eux est le Démon.", 6),
    BOTCRole("undertaker", "Croque-mort", "⚰️", "good", "Chaque nuit, sait le rôle du dernier exécuté.", 7),
    BOTCRole("monk", "Moine", "🙏", "good", "Chaque nuit, protège un joueur du Démon.", 8),
    BOTCRole("ravenkeeper", "Gardien", "🐦", "good", "Si tu meurs la nuit, choisis un joueur pour connaître son rôle.", 9),
    BOTCRole("slayer", "Tueur", "🗡️", "good", "Une fois par partie, cible un joueur. S'il est le Démon, il meurt.", 50),
    BOTCRole("soldier", "Soldat", "🛡️", "good", "Le Démon ne peut pas te tuer.", 50),
    BOTCRole("mayor", "Maire", "👑", "good", "Si seulement 3 joueurs vivent et qu'aucune exécution n'a lieu, ton équipe gagne.", 50),
    // BONS — Outsiders
    BOTCRole("butler", "Majordome", "🎩", "good", "Chaque nuit, choisis un joueur : tu ne peux voter que quand il vote.", 10),
    BOTCRole("drunk", "Ivrogne", "🍺", "good", "Tu crois tenir un autre rôle, mais ta capacité ne fonctionne pas.", 50),
    BOTCRole("recluse", "Reclus", "🏚️", "good", "Tu peux être détecté comme mauvais.", 50),
    BOTCRole("saint", "Saint", "😇", "good", "Si tu es exécuté, ton équipe perd.", 50),
    // MAUVAIS
    BOTCRole("poisoner", "Empoisonneur", "☠️", "evil", "Chaque nuit, empoisonne un joueur : sa capacité dysfonctionne.", 1),
    BOTCRole("spy_botc", "Espion", "🕵️", "evil", "Tu vois le grimoire. Tu peux être détecté comme bon.", 2),
    BOTCRole("scarlet_woman", "Croqueuse", "💋", "evil", "Si le Démon meurt et que 5+ joueurs vivent, tu deviens le Démon.", 50),
    BOTCRole("baron", "Baron", "🧛", "evil", "2 Outsiders supplémentaires sont en jeu.", 50),
    BOTCRole("imp", "Imp", "😈", "evil", "Chaque nuit (sauf la 1ère), choisis un joueur : il meurt.", 0),
)

// ─── API ──────────────────────────────────────────────────────────────────────────────────────────────
private val BACKEND = TogezerBackendConfig.BASE_URL

/**
 * Sends body as a JSON POST to BACKEND/games/botc/<path> and parses the reply as one JSON object.
 * Nothing here catches errors, so a network failure, an error status or a reply that is not a JSON
 * object reaches the caller as an exception.
 */
private suspend fun botcPost(path: String, body: JSONObject): JSONObject {
    // With forceRefresh false, Firebase reuses the cached ID token until it expires. When no user
    // is signed in, the chain yields null and the request goes out without an Authorization
    // header.
    val bearer = FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.result?.token
    val conn = (URL(
        "$BACKEND/games/botc/$path"
    ).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/json")
        if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
        // doOutput must be enabled before outputStream is requested, because HttpURLConnection
        // refuses to open an output stream otherwise.
        doOutput = true
        // Writing the body opens the connection, so the method, content type and Authorization
        // header must all be set before this line. Kotlin's toByteArray encodes in UTF-8 by
        // default, which matches the declared JSON content type.
        outputStream.write(body.toString().toByteArray())
    }
    // Reading inputStream waits for the response; for an HTTP status of 400 or above
    // HttpURLConnection throws here instead of returning the error body.
    val text = conn.inputStream.bufferedReader().readText()
    conn.disconnect()
    return JSONObject(text)
}

// ─── Écran principal ─────────────────────────────────────────────────────────────────────────────
@Composable
fun BOTCGameScreen(onBack: () -> Unit = {}) {
    val scope = rememberCoroutineScope()

    // The phase picks which branch of the when below renders. It starts at SETUP and is also
    // written from inside the DAY branch, during composition, when a win is detected.
    var phase by remember { mutableStateOf(BOTCPhase.SETUP) }
    // Every edit assigns a new list (plus, filterIndexed, mapIndexed, or map with copy), so the
    // state holder sees a changed value and recomposes. The list order is the seating order used
    // on every screen.
    var players by remember { mutableStateOf<List<BOTCPlayer>>(emptyList()) }
    var nameInput by remember { mutableStateOf("") }
    var pendingVote by remember { mutableStateOf<String?>(null) }
    // nightNumber becomes 1 when the first night starts and grows by one on each move from day to
    // night. dayNumber copies it at dawn, so day N always follows night N.
    var nightNumber by remember { mutableStateOf(0) }
    var dayNumber by remember { mutableStateOf(0) }
    var lastExecution by remember { mutableStateOf<BOTCPlayer?>(null) }
    // Toggles the storyteller panel at the bottom; the new-game reset forces it back to false.
    var showGrimoire by remember { mutableStateOf(false) }
    // Holds the last execution notice shown in the gold banner. It is cleared when a night begins,
    // and a blank value hides the banner.
    var phaseMessage by remember { mutableStateOf("") }

    // The whole screen scrolls as one column, so any lazy list placed inside it must be given a
    // bounded height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TogezerNight)
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back leaves through the caller's callback and does not reset any game state.
            TextButton(onClick = onBack) {
                    ComposableSingletonsBOTCGameScreen.retourLabel(this)
                }
            Text(
                stringResource(R.string.botcgame_blood_on_the_clocktower),
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black
            )
            // The grimoire toggle appears only outside SETUP, which matches the guard on the panel
            // itself further down.
            if (phase != BOTCPhase.SETUP) {
                TextButton(onClick = { showGrimoire = !showGrimoire }) {
                    Text(
                        if (showGrimoire) "📖 ✕" else "📖",
                        color = TogezerMint
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Bannière de messages de phase
        if (phaseMessage.isNotBlank()) {
            Text(
                phaseMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TogezerGold.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                    .padding(10.dp),
                color = TogezerGold, fontSize = 12.sp, fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(10.dp))
        }

        // Exactly one branch renders per pass, chosen by phase. The banner above and the grimoire
        // below surround it in every phase.
        when (phase) {
            // ── Setup ────────────────────────────────────────────────────────────
            BOTCPhase.SETUP -> {
                Text(
                    stringResource(R.string.botcgame_ajouter_les_joueurs),
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black
                )
                Spacer(modifier = Modifier.height(12.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The field is controlled: it shows nameInput and writes each keystroke back,
                    // so clearing nameInput after an add also empties the field.
                    OutlinedTextField(
                        value = nameInput,
                        onValueChange = { nameInput = it },
                        modifier = Modifier.weight(1f),
                        placeholder = {
                                ComposableSingletonsBOTCGameScreen.nomDuJoueurLabel()
                            },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = TogezerMint,
                            unfocusedBorderColor = Color.White.copy(alpha = 0.15f)
                        )
                    )
                    Button(
                        onClick = {
                            if (nameInput.isNotBlank()) {
                                // Blank or whitespace-only input is ignored, and the stored name
                                // is trimmed. Duplicate names are accepted as separate players.
                                players = players + BOTCPlayer(nameInput.trim())
                                nameInput = ""
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = TogezerMint)
                    ) {
                            ComposableSingletonsBOTCGameScreen.plusLabel(this)
                        }
                }

                Spacer(modifier = Modifier.height(12.dp))
                // Players are numbered from 1 in insertion order. That numbering is the seating
                // order kept by every later phase.
                players.forEachIndexed { index, player ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(TogezerMint.copy(alpha = 0.2f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "${index + 1}",
                                color = TogezerMint,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            player.name,
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                        // Removal is by position, using the index captured when the row was
                        // composed. With five players, removing the third leaves the former fourth
                        // and fifth renumbered as 3 and 4.
                        TextButton(onClick = { players = players.filterIndexed { i, _ -> i != index } }) {
                                ComposableSingletonsBOTCGameScreen.closeSymbol(this)
                            }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                // Roles can be dealt only with at least five players. With four, the button stays
                // grey and disabled and the hint below appears.
                val canStart = players.size >= 5
                Button(
                    onClick = { phase = BOTCPhase.DISTRIBUTION },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canStart,
                    colors = ButtonDefaults.buttonColors(containerColor = if (canStart) TogezerMint else Color.Gray)
                ) {
                    Text(
                        "🩸 Distribuer les rôles (${players.size} joueurs)",
                        fontWeight = FontWeight.Black
                    )
                }
                if (!canStart) Text(
                    stringResource(R.string.botcgame_minimum_joueurs),
                    color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // ── Distribution des rôles ────────────────────────────────────────────
            BOTCPhase.DISTRIBUTION -> {
                Text(
                    stringResource(R.string.botcgame_distribution_des_roles),
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    stringResource(R.string.botcgame_selectionne_le_role_de),
                    color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(12.dp))

                // Roles already held by any player are dropped from the catalogue, so an
                // unassigned player is offered only unclaimed roles. With two roles taken, 19 of
                // the 21 catalogue entries remain.
                val availableRoles = TROUBLE_BREWING_ROLES.filter { role -> players.none { it.role?.id == role.id } }

                // Each row remembers its own expanded flag. Because remember inside the loop is
                // tied to the call's position in the composition, the flag belongs to the seat
                // index.
                players.forEachIndexed { index, player ->
                    var expanded by remember { mutableStateOf(false) }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(12.dp))
                            .clickable { expanded = !expanded }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            player.name,
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                        // Unassigned rows show a faded prompt. Assigned rows show the emoji and
                        // name, in red for the evil team and mint for any other.
                        Text(
                            player.role?.let { "${it.emoji} ${it.name}" } ?: "Choisir…",
                            color = if (player.role == null) Color.White.copy(alpha = 0.3f)
                            else if (player.role.team == "evil") Error else TogezerMint,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold
                        )
                    }

                    // The grid opens under the tapped row. It is capped at 200 dp because a lazy
                    // grid inside the scrolling column would otherwise be measured with unbounded
                    // height, which Compose rejects.
                    if (expanded) {
                        // A player who already has a role sees the whole catalogue, so the choice
                        // can be changed to any role, including one another player holds. An
                        // unassigned player sees only availableRoles.
                        val rolesToShow = if (player.role != null) TROUBLE_BREWING_ROLES else availableRoles
                        // Grille des rôles
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            modifier = Modifier.heightIn(max = 200.dp).padding(bottom = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            items(rolesToShow) { role ->
                                Row(
                                    modifier = Modifier
                                        .background(
                                            if (role.team == "good") TogezerMint.copy(alpha = 0.1f) else Error.copy(
                                                alpha = 0.1f
                                            ), RoundedCornerShape(10.dp)
                                        )
                                        .clickable {
                                            // Picking a role rebuilds the list, copying only this
                                            // index's entry with the new role, then closes the
                                            // grid. The next pass recomputes availableRoles from
                                            // the updated list.
                                            players = players.mapIndexed { i, p ->
                                                if (i == index) p.copy(role = role) else p
                                            }
                                            expanded = false
                                        }
                                        .padding(10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(role.emoji, fontSize = 18.sp)
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text(
                                        role.name, color = Color.White,
                                        fontSize = 11.sp, fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                // The first night cannot start until every seat has a role. In this screen the
                // phase is reached only from SETUP, which already requires five or more players,
                // so the list is never empty here.
                val allHaveRoles = players.all { it.role != null }
                // nightNumber is set before the phase changes, so the first night header reads
                // "Nuit 1".
                Button(
                    onClick = { nightNumber = 1; phase = BOTCPhase.FIRST_NIGHT },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = allHaveRoles,
                    colors = ButtonDefaults.buttonColors(containerColor = if (allHaveRoles) TogezerMint else Color.Gray)
                ) {
                        ComposableSingletonsBOTCGameScreen.premiereNuitLabel(this)
                    }
            }

            // ── Nuit ──────────────────────────────────────────────────
            BOTCPhase.FIRST_NIGHT, BOTCPhase.NIGHT -> {
                // FIRST_NIGHT and NIGHT share this layout; the flag changes only the subtitle.
                val isFirstNight = phase == BOTCPhase.FIRST_NIGHT
                Text(
                    "🌙 Nuit $nightNumber",
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    if (isFirstNight) "Première nuit : les rôles d'information se réveillent"
                    else "Les joueurs nocturnes agissent",
                    color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(12.dp))

                // Liste des rôles actifs cette nuit
                val nightPlayers =
                    players.filter { it.isAlive && it.role != null }.sortedBy { it.role!!.nightOrder }
                // Lists only living players who have a role, in ascending nightOrder. sortedBy is
                // stable, so roles with equal ordering values keep seating order, and the filter
                // is what keeps role non-null where the rows use it.
                nightPlayers.forEach { player ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Semantics are replaced with the bare name, so screen readers announce
                        // the player without the role emoji.
                        Text(
                            "${player.role!!.emoji} ${player.name}",
                            modifier = Modifier
                                .weight(1f)
                                .clearAndSetSemantics { contentDescription = player.name },
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                        // Uses the same colour rule as the other screens: red for the evil team,
                        // mint for any other.
                        Text(
                            player.role.name,
                            color = if (player.role.team == "evil") Error else TogezerMint,
                            fontSize = 11.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                // Dawn copies the night count into dayNumber, so after night 3 the header reads
                // "Jour 3".
                Button(
                    onClick = { dayNumber = nightNumber; phase = BOTCPhase.DAY },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = TogezerGold)
                ) {
                    Text(
                        "☀️ Passer au jour $nightNumber",
                        fontWeight = FontWeight.Black,
                        color = Color.Black
                    )
                }
            }

            // ── Jour ───────────────────────────────────────────────────────────────────────────
            BOTCPhase.DAY -> {
                Text(
                    "☀️ Jour $dayNumber",
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black
                )
                Spacer(modifier = Modifier.height(12.dp))

                // Both lists keep seating order. In this screen a player dies only through an
                // execute button, which copies the entry with isAlive set to false.
                val alivePlayers = players.filter { it.isAlive }
                val deadPlayers = players.filter { !it.isAlive }

                // Joueurs vivants
                Text(
                    "Vivants (${alivePlayers.size})",
                    color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Black
                )
                Spacer(modifier = Modifier.height(6.dp))
                alivePlayers.forEach { player ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp)
                            .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "${player.role?.emoji ?: "❓"} ${player.name}",
                            modifier = Modifier
                                .weight(1f)
                                .clearAndSetSemantics { contentDescription = player.name },
                            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold
                        )
                        // An execution here keeps the phase at DAY. The new list recomposes this
                        // branch, which reruns the win check below with one fewer living player.
                        TextButton(onClick = {
                            players = players.map {
                                // Players are matched by reference, so only this entry is marked
                                // dead, even if another player shares the same name.
                                if (it === player) it.copy(
                                    isAlive = false
                                ) else it
                            }
                            phaseMessage = "💀 ${player.name} a été exécuté"
                        }) {
                            Text(
                                stringResource(R.string.botcgame_executer),
                                color = Error, fontSize = 11.sp, fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Joueurs morts
                if (deadPlayers.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        "Morts (${deadPlayers.size})",
                        color = Color.White.copy(alpha = 0.3f), fontSize = 11.sp, fontWeight = FontWeight.Black
                    )
                    // Dead players are listed with their role revealed, or "?" if they have none.
                    deadPlayers.forEach { player ->
                        Text(
                            "💀 ${player.role?.emoji ?: ""} ${player.name} — ${player.role?.name ?: "?"}",
                            color = Color.White.copy(alpha = 0.3f), fontSize = 12.sp,
                            modifier = Modifier.padding(vertical = 2.dp)
                        )
                    }
                }

                // Conditions de victoire parmi les vivants
                val evilAlive = alivePlayers.count { it.role?.team == "evil" }
                // Teams are counted among the living only; a player without a role counts for
                // neither side.
                val goodAlive = alivePlayers.count { it.role?.team == "good" }
                // Evil wins when an imp is alive and evil players are at least as many as good
                // ones; with no living imp, good wins at once. For example, an imp and a poisoner
                // alive against three good players gives 2 against 3 and play goes on, but after
                // two good executions 2 against 1 ends the game. If no seat was given the imp, the
                // first day already declares good the winner.
                if (alivePlayers.any { it.role?.id == "imp" }) {
                    if (evilAlive >= goodAlive) {
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            stringResource(R.string.botcgame_les_mauvais_ont_gagne),
                            modifier = Modifier.fillMaxWidth(),
                            color = Error, fontSize = 18.sp, fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center
                        )
                        // Writing phase while composing makes Compose recompose, and the next pass
                        // renders the GAME_OVER branch in place of this one.
                        phase = BOTCPhase.GAME_OVER
                    }
                } else {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        stringResource(R.string.botcgame_les_gentils_ont_gagne),
                        modifier = Modifier.fillMaxWidth(),
                        color = TogezerMint, fontSize = 18.sp, fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center
                    )
                    phase = BOTCPhase.GAME_OVER
                }

                // phase is a delegated state read, so this check sees a GAME_OVER written above in
                // the same pass and hides the night button.
                if (phase == BOTCPhase.DAY) {
                    Spacer(modifier = Modifier.height(16.dp))
                    // The label shows nightNumber + 1 before the click increments it, so on day 2
                    // the button reads night 3 and leads to "Nuit 3". Clearing phaseMessage
                    // removes the execution banner for the night.
                    Button(
                        onClick = { nightNumber++; phase = BOTCPhase.NIGHT; phaseMessage = "" },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = TogezerGrey)
                    ) {
                        Text(
                            "🌙 Passer à la nuit ${nightNumber + 1}",
                            fontWeight = FontWeight.Black, color = Color.White
                        )
                    }
                }
            }

            // ── Nomination (vote) ──────────────────────────────────────────────────────
            BOTCPhase.NOMINATION -> {
                Text(
                    stringResource(R.string.botcgame_nomination_en_cours),
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black
                )
                Spacer(modifier = Modifier.height(12.dp))
                val alivePlayers = players.filter { it.isAlive }
                // Only living players are offered as nomination candidates.
                alivePlayers.forEach { player ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp)
                            .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "${player.role?.emoji ?: "❓"} ${player.name}",
                            modifier = Modifier
                                .weight(1f)
                                .clearAndSetSemantics { contentDescription = player.name },
                            color = Color.White, fontWeight = FontWeight.Bold
                        )
                        TextButton(onClick = {
                            players = players.map {
                                // Matching is by reference here too, so only this player dies. After
                                // the vote, play returns to the day screen, where the win check runs again.
                                if (it === player) it.copy(isAlive = false) else it
                            }
                            phaseMessage = "💀 ${player.name} a été exécuté par vote"
                            phase = BOTCPhase.DAY
                        }) { Text(stringResource(R.string.botcgame_executer), color = Error, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                // Leaving without a vote returns to DAY with the player list unchanged.
                Button(
                    onClick = { phase = BOTCPhase.DAY },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = TogezerMint)
                ) {
                        ComposableSingletonsBOTCGameScreen.retourAuJourLabel(this)
                    }
            }

            // ── Fin de partie ────────────────────────────────────────────────────────────────
            BOTCPhase.GAME_OVER -> {
                Spacer(modifier = Modifier.height(40.dp))
                Text(
                    stringResource(R.string.botcgame_partie_terminee),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(20.dp))
                // Shows every player in seating order; living players are at full opacity and dead
                // ones are faded.
                players.forEach { player ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "${if (player.isAlive) "✅" else "💀"} ${player.role?.emoji ?: ""} ${player.name}",
                            modifier = Modifier.weight(1f),
                            color = Color.White.copy(alpha = if (player.isAlive) 1f else 0.4f),
                            fontWeight = FontWeight.Bold
                        )
                        // An entry without a role shows "?" in mint, because only the evil team is
                        // drawn in red.
                        Text(
                            player.role?.name ?: "?",
                            color = if (player.role?.team == "evil") Error else TogezerMint,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(modifier = Modifier.height(20.dp))
                // Restores players, phase, both counters, the banner and the grimoire toggle to
                // their starting values. The next game therefore opens at SETUP with an empty
                // table, and night numbering restarts at 1 once roles are dealt.
                Button(
                    onClick = {
                        // Reset
                        players = emptyList()
                        phase = BOTCPhase.SETUP
                        nightNumber = 0;
                        dayNumber = 0;
                        phaseMessage = "";
                        showGrimoire = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = TogezerMint)
                ) {
                        ComposableSingletonsBOTCGameScreen.nouvellePartieLabel(this)
                    }
            }
        }

        // ── Grimoire du Conteur ────────────────────────────
        if (showGrimoire && phase != BOTCPhase.SETUP) {
            // The grimoire is drawn after the phase switch, outside the when, so it stays
            // reachable through night, day, nomination and game over.
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                stringResource(R.string.botcgame_grimoire_du_conteur),
                color = TogezerMint, fontSize = 16.sp, fontWeight = FontWeight.Black
            )
            Spacer(modifier = Modifier.height(8.dp))
            players.forEach { player ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(8.dp))
                        .padding(10.dp), verticalAlignment = Alignment.CenterVertically
                ) {
                    // A green dot marks living players and a skull marks dead ones. A missing role
                    // shows a question mark, just as on the day screen.
                    Text(
                        "${if (player.isAlive) "🟢" else "💀"} ${player.role?.emoji ?: "❓"} ${player.name}",
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        player.role?.name ?: "?",
                        color = if (player.role?.team == "evil") Error else TogezerMint,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold
                    )
                    // A set poisoned flag adds a skull after the role name.
                    if (player.poisoned) Text("☠️", fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp))
                }
            }
        }
    }
}
