/*
 * Party-game screens, in two flows. The online flow, per event, lists Firestore lobbies and the
 * catalog. Picking a game creates a session through GameManager and joining a lobby joins one; the
 * session is then followed live from lobby to play to end. The offline flow passes one phone
 * around: players are added, roles are dealt with the same GameManager.assignRoles rules, each
 * role is revealed privately, then eliminations are tracked. GamesScreen picks its sub-screen by
 * early returns in a fixed order. Online session data comes from GameManager.sessionFlow, while
 * the offline flow keeps everything in SoireeGamesScreen's local GamePlayer list.
 */
package fr.fendaro.togezer.features.games

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.user.ProfilsPublics
import fr.fendaro.togezer.features.config.FeatureFlag
import fr.fendaro.togezer.features.config.FeatureFlagsService
import fr.fendaro.togezer.features.gaming.GamingIRLScreen
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerNight
import fr.fendaro.togezer.ui.theme.TogezerViolet
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// ═══════════════════════════════════════════════════════════════
// Jeu en ligne d'un événement : catalogue → lobby → partie (GameManager, Firestore games/{id})
// ═══════════════════════════════════════════════════════════════

/** Les parties de cet événement encore au lobby, que l'on peut rejoindre. */
private suspend fun lobbiesOuverts(eventId: String): List<Pair<String, String>> = try {
    // Pairs each matching document id with its gameId field, or with an empty string when that
    // field is absent; this is a one-time read, not a live listener.
    FirebaseFirestore.getInstance().collection("games")
        .whereEqualTo("eventId", eventId).whereEqualTo("phase", "lobby")
        .get().await().documents.map { it.id to (it.getString("gameId") ?: "") }
} catch (e: Exception) {
    // Any read failure gives an empty list, so the catalog shows no "Rejoindre" rows rather than
    // an error.
    emptyList()
}

/**
 * Chooses what to show, in order: the band leaderboard when requested, the Blood on the Clocktower
 * screen, a created or joined session, and otherwise the catalog with open lobbies. Each earlier
 * case returns before the later ones compose.
 */
@Composable
fun GamesScreen(eventId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as a MutableState, not a delegate, because the whole state is handed to GameCatalogItem
    // for each catalog row.
    val selectedGame = remember { mutableStateOf<GameDefinition?>(null) }
    // Set either by createGame or by joining a lobby; once non-null, the session screen replaces
    // the catalog for the rest of this screen's life.
    var sessionId by remember { mutableStateOf<String?>(null) }
    var lobbies by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // La bande de l'événement, pour son classement des soirées jeux (Gaming IRL).
    var bande by remember { mutableStateOf<Pair<String, String>?>(null) }
    // True while the band leaderboard is open; it only takes effect once the band is known.
    var classement by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The flag is read once per screen instance, so a flag change while the screen is open is not
    // picked up.
    val irl = remember { FeatureFlagsService(context).isEnabled(FeatureFlag.GAMING_IRL) }
    // Runs once per event id: it loads the open lobbies and then the event's band. The lobbies are
    // not refreshed again while the screen stays open.
    LaunchedEffect(eventId) {
        lobbies = lobbiesOuverts(eventId)
        // The result is null when the event has no bandeID or the read fails, and that hides the
        // leaderboard button; the title defaults to an empty string.
        bande = runCatching {
            val evt = FirebaseFirestore.getInstance().collection("events").document(eventId).get().await()
            evt.getString("bandeID")?.let { it to (evt.getString("title") ?: "") }
        }.getOrNull()
    }
    // Both conditions must hold. The back key and onDismiss only close the leaderboard, returning
    // to the catalog rather than leaving the screen.
    bande?.takeIf { classement }?.let { (bandId, titre) ->
        BackHandler { classement = false }
        GamingIRLScreen(bandId = bandId, eventId = eventId, eventTitle = titre, onDismiss = { classement = false })
        return
    }

    val choisi = selectedGame.value
    // Blood on the Clocktower se joue autour d'une table : le conteur tient le grimoire sur son téléphone.
    if (choisi == GameCatalog.bloodOnTheClockTower) {
        // This return comes before the creation effect below, so choosing this game never creates
        // an online session; its back action only clears the selection.
        BOTCGameScreen(onBack = { selectedGame.value = null })
        return
    }
    // Keyed on the chosen game. For example, picking a game whose createGame returns "abc" sets
    // sessionId, and the next recomposition shows GameSessionScreen. A null return resets the
    // selection so the catalog comes back.
    LaunchedEffect(choisi) {
        if (choisi != null && sessionId == null) {
            sessionId = GameManager.createGame(eventId, choisi)
            if (sessionId == null) selectedGame.value = null
        }
    }
    // The session screen gets this screen's onBack, so closing it leaves the games feature
    // altogether instead of returning to the catalog.
    sessionId?.let { sid ->
        GameSessionScreen(sid, onBack)
        return
    }

    LazyColumn(
        Modifier.fillMaxSize().background(TogezerNight).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f)) { ComposableSingletonsGameScreens.lancerUnJeuLabel() }
                IconButton(onClick = onBack) { ComposableSingletonsGameScreens.closeIcon() }
            }
        }
        item(content = ComposableSingletonsGameScreens.choisisUnJeuLabel)
        // A lobby whose gameId is not in the catalog still shows, with the 🎲 emoji and its raw
        // gameId. sessionId is set only after joinGame has returned.
        items(lobbies) { (sid, gameId) ->
            val def = GameCatalog.all.find { it.id == gameId }
            Button(
                onClick = { scope.launch { GameManager.joinGame(sid); sessionId = sid } },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = SurfaceDark),
            ) { Text("Rejoindre ${def?.emoji ?: "🎲"} ${def?.name ?: gameId}", color = Color.White) }
        }
        // Catalog rows are built by index; each row gets the shared selection state, which drives
        // the creation effect above.
        items(GameCatalog.all.size) { i -> GameCatalogItem(GameCatalog.all[i], selectedGame) }
        // Le classement reste derrière son drapeau GAMING_IRL, comme son jumeau de ParityScreensP1.
        if (bande != null && irl) item {
            TextButton(onClick = { classement = true }) { Text("🏆 Classement de la bande", color = TogezerMint, fontWeight = FontWeight.Bold) }
        }
        item(content = ComposableSingletonsGameScreens.spacer16)
    }
}

/** Contenu d'une carte du catalogue : emoji, nom, nombre de joueurs et description courte. */
@Composable
internal fun GameCatalogCardContent(item: GameDefinition) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(item.emoji, fontSize = 32.sp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // For example, minPlayers 5 and maxPlayers 18 read "5–18 joueurs", tinted with the
            // game's colour.
            Text("${item.minPlayers}–${item.maxPlayers} joueurs", color = item.color, fontSize = 11.sp)
            Text(item.shortDescription, color = OnSurfaceMuted, fontSize = 12.sp)
        }
    }
}

/** Vote de jour contre le joueur de la ligne. */
internal fun GamePlayVoteClick(scope: kotlinx.coroutines.CoroutineScope, sessionId: String, item: String): () -> Unit =
    GamePlayVoteAction(scope, sessionId, item)

/** Contenu d'une ligne de vote : le joueur visé et le nombre de voix qu'il a. */
internal fun GamePlayVoteContent(gameDef: GameDefinition, item: String, voteCount: Int): @Composable () -> Unit = {
    ProfilsPublics.version.collectAsState().value
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The version read just above subscribes this row to the public-profile cache, so the raw
        // uid is replaced by the name once it is cached.
        Text(ProfilsPublics.nomEnCache(item) ?: item, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // Rows with no votes show no counter.
        if (voteCount > 0) Text("${gameDef.emoji} $voteCount", color = gameDef.color, fontWeight = FontWeight.Bold)
    }
}

/**
 * Follows one session live. The header always shows. The body depends on the phase: the player
 * list and the master's start button in the lobby, the role card, vote rows and master end buttons
 * during play, and the winning team once ended.
 */
@Composable
private fun GameSessionScreen(sid: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on sid so the flow is built once per session and not on every recomposition; until the
    // first value arrives the session is null and only the header shows.
    val session = remember(sid) { GameManager.sessionFlow(sid) }.collectAsState(null).value
    val def = GameCatalog.all.find { it.id == session?.gameId }
    val myUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    var role by remember { mutableStateOf<GameRoleAssignment?>(null) }
    // The role is fetched only after the session leaves the lobby, and again on each phase change;
    // the last fetched role stays shown in between.
    LaunchedEffect(sid, session?.phase) {
        if (session != null && session.phase != GamePhase.LOBBY) role = GameManager.getMyRole(sid)
    }
    // Asks for the players' public names whenever the player list changes.
    LaunchedEffect(session?.playerUIDs) { session?.playerUIDs?.let { ProfilsPublics.demander(it) } }
    // Reading the version makes the whole screen recompose when cached names arrive.
    ProfilsPublics.version.collectAsState().value

    LazyColumn(
        Modifier.fillMaxSize().background(TogezerNight).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${def?.emoji ?: "🎲"} ${def?.name ?: ""}", color = Color.White, fontSize = 18.sp,
                    fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                IconButton(onClick = onBack) { ComposableSingletonsGameScreens.closeIconAlt() }
            }
        }
        // This stops building the list after the header while the session is loading or when its
        // gameId is not in the catalog.
        if (session == null || def == null) return@LazyColumn
        item { Text(session.phase.label, color = TogezerMint, fontWeight = FontWeight.Bold) }
        when (session.phase) {
            GamePhase.LOBBY -> {
                items(session.playerUIDs) { uid ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(ProfilsPublics.nomEnCache(uid) ?: uid, color = Color.White, modifier = Modifier.weight(1f))
                        if (uid == session.masterUID) ComposableSingletonsGameScreens.mjLabel()
                    }
                }
                // For example, 3 players in a 5–18 game read "3 / 5–18 joueurs".
                item { Text("${session.playerUIDs.size} / ${def.minPlayers}–${def.maxPlayers} joueurs", color = OnSurfaceMuted, fontSize = 12.sp) }
                // Only the session's master gets the start button.
                if (session.masterUID == myUid) item {
                    Button(
                        onClick = { scope.launch { startGameLobby(sid, def, context) } },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = TogezerMint),
                        content = ComposableSingletonsAndroidGamesBatch.lancerLaPartieLabel,
                    )
                }
            }
            GamePhase.ENDED -> {
                // An unset winning team shows just the flag.
                item { Text("🏁 ${session.winningTeam ?: ""}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black) }
                item {
                    Button(onClick = onBack, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet),
                        content = ComposableSingletonsGameScreens.retourEvenementLabel)
                }
            }
            else -> {
                // The role card appears only once getMyRole has returned a role.
                role?.let { r ->
                    item {
                        Surface(shape = RoundedCornerShape(12.dp), color = SurfaceDark, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(14.dp)) {
                                ComposableSingletonsGameScreensAndroid.tonRoleLabel()
                                Text("${r.emoji} ${r.roleName} · ${r.team.label}", color = TogezerMint, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                // Spyfall : seul l'espion ignore le lieu.
                                if (session.location != null && r.roleId != "spy") Text("📍 ${session.location}", color = Color.White)
                            }
                        }
                    }
                }
                item(content = ComposableSingletonsGameScreens.voterPourEliminerLabel)
                // This is an index-based row builder over the alive players; the item count below
                // uses the same list, so every index passed to it is in range.
                val vote = GamePlayItemContent(session.aliveUIDs, session, myUid, scope, sid, def)
                items(session.aliveUIDs.size) { i -> vote(this, i) }
                // Only the master can end the game, declaring either the village or the wolves
                // side as winner.
                if (session.masterUID == myUid) {
                    item(content = ComposableSingletonsGameScreens.actionsMjLabel)
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { scope.launch { endVillageGame(sid) } }, modifier = Modifier.weight(1f)) {
                                Text("🏡 "); ComposableSingletonsAndroidGamesBatch.finLabel(this)
                            }
                            Button(onClick = { scope.launch { endWolvesGame(sid) } }, modifier = Modifier.weight(1f)) {
                                Text("🐺 "); ComposableSingletonsAndroidGamesBatch.finLabel(this)
                            }
                        }
                    }
                }
            }
        }
        item(content = ComposableSingletonsGameScreens.spacer16Alt)
    }
}

// ═══════════════════════════════════════════════════════════════
// Jeux en soirée : un seul téléphone passe de main en main, sans réseau.
// ═══════════════════════════════════════════════════════════════

/** Les jeux jouables sur un seul téléphone ; leurs rôles viennent de [GameCatalog] (même id). */
val SOIREE_GAMES = listOf(
    GameDef("loup_garou", "Loup-Garou", "Werewolf", "🐺", 5, 18,
        "Le village contre les loups-garous. Bluff et déduction.", "The village against the werewolves. Bluff and deduction."),
    GameDef("among_us", "Among Us", "Among Us", "🔴", 4, 12,
        "Cache-cache mortel : démasque les imposteurs.", "Deadly hide and seek: unmask the impostors."),
    GameDef("spyfall", "Spyfall", "Spyfall", "🕵️", 3, 8,
        "Un espion infiltré. Bluff et déduction par questions.", "One spy among you. Bluff and questions."),
    GameDef("mascarade", "Mascarade", "Mascarade", "🎭", 4, 13,
        "Annonce un rôle pour activer son pouvoir. Contestable !", "Claim a role to use its power. Challenge it!"),
    GameDef("time_bomb", "Time Bomb", "Time Bomb", "💣", 4, 8,
        "Pince en main, révèle une carte. La bombe ou les fils ?", "Cut a wire: defuse or bomb?"),
)

/** Carte d'un jeu de la liste : emoji, nom, joueurs et description dans la langue de l'appareil. */
@Composable
fun GameCard(def: GameDef, isFr: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = SurfaceDark,
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(def.emoji, fontSize = 30.sp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // isFr picks the French or English name, and the description below follows it.
                Text(if (isFr) def.nameFR else def.nameEN, color = Color.White, fontWeight = FontWeight.Bold)
                Text("${def.minPlayers}–${def.maxPlayers} 👥", color = TogezerViolet, fontSize = 11.sp)
                Text(if (isFr) def.descFR else def.descEN, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
            }
            ComposableSingletonsGameScreensAndroid.playIcon()
        }
    }
}

@Composable
internal fun RemovePlayerIcon() {
    Icon(Icons.Default.Close, "Retirer", tint = Color.White.copy(alpha = 0.4f))
}

@Composable
internal fun GameRolesButtonLabel(player: GamePlayer) {
    Text("👁 ${player.name}", color = Color.White, fontWeight = FontWeight.Bold)
}

/** Distribue les rôles du jeu (mêmes règles que la partie en ligne) ; le rôle de chacun est son nom de rôle. */
internal fun distribuerRolesSoiree(def: GameDef, players: List<GamePlayer>): List<GamePlayer> {
    // A game id missing from GameCatalog returns the players untouched, with no roles dealt.
    val catalogue = GameCatalog.all.find { it.id == def.id } ?: return players
    // Roles are keyed by uid, which is why players added offline get uids built from their
    // position and name.
    val roles = GameManager.assignRoles(catalogue, players.map { it.uid })
    // A player absent from the role map gets an empty role. Everyone is marked alive, so dealing
    // again also revives the eliminated.
    return players.map { p -> p.copy(role = roles[p.uid]?.let { "${it.emoji} ${it.name}" } ?: "", isAlive = true) }
}

/**
 * A local stage machine: no game gives the game list; roles not yet dealt give player setup; not
 * yet playing gives private role reveals; otherwise it tracks eliminations. Nothing leaves the
 * device.
 */
@Composable
fun SoireeGamesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Any device language other than English gets the French texts.
    val isFr = context.resources.configuration.locales[0].language != "en"
    val selectedGame = remember { mutableStateOf<GameDef?>(null) }
    var players by remember { mutableStateOf<List<GamePlayer>>(emptyList()) }
    var nameInput by remember { mutableStateOf("") }
    var rolesDistribues by remember { mutableStateOf(false) }
    var enJeu by remember { mutableStateOf(false) }
    // The player whose role is shown in the dialog; null means no dialog.
    var revele by remember { mutableStateOf<GamePlayer?>(null) }
    val def = selectedGame.value

    LazyColumn(
        Modifier.fillMaxSize().background(TogezerNight).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Going back from a game clears the selection and both stage flags but keeps the
                // player list, so the names survive switching games.
                IconButton(onClick = { if (def == null) onBack() else { selectedGame.value = null; rolesDistribues = false; enJeu = false } }) {
                    if (def == null) ComposableSingletonsGameScreensAndroid.retourIcon() else ComposableSingletonsGameScreensAndroid.retourIconSecond()
                }
                ComposableSingletonsGameScreensAndroid.jeuxEnSoireeTitle()
            }
        }
        if (def == null) {
            item(content = ComposableSingletonsGameScreensAndroid.animezSoireesLabel)
            // Index-based card builder; picking a card sets selectedGame, which moves to the setup
            // stage.
            val carte = GameItemContent(SOIREE_GAMES, isFr, selectedGame)
            items(SOIREE_GAMES.size) { i -> carte(this, i) }
            return@LazyColumn
        }
        item { Text("${def.emoji} ${if (isFr) def.nameFR else def.nameEN}", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        when {
            !rolesDistribues -> {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(nameInput, { nameInput = it }, Modifier.weight(1f), singleLine = true,
                            placeholder = ComposableSingletonsGameScreensAndroid.prenomLabel)
                        IconButton(onClick = {
                            if (nameInput.isNotBlank()) {
                                // Blank input is ignored; for example, adding "  Léa " when one
                                // player exists stores uid "p1-Léa" and name "Léa".
                                players = players + GamePlayer(uid = "p${players.size}-${nameInput.trim()}", name = nameInput.trim())
                                nameInput = ""
                            }
                        }) { Text("+", color = TogezerViolet, fontSize = 22.sp) }
                    }
                }
                // The minus operator removes the first element equal to the given player.
                items(players.size) { i -> GameSetupItem(players, i) { p -> players = players - p } }
                item {
                    // The button is enabled only within the game's range; for Spyfall (3–8), 2 or
                    // 9 players disable it.
                    val assez = players.size >= def.minPlayers
                    Button(
                        onClick = { players = distribuerRolesSoiree(def, players); rolesDistribues = true },
                        enabled = assez && players.size <= def.maxPlayers,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet),
                    ) {
                        ComposableSingletonsGameScreensAndroid.distribuerRolesLabel(this)
                        Text(" (${players.size})", fontWeight = FontWeight.Bold)
                    }
                }
            }
            !enJeu -> {
                // Tapping a player sets revele, which opens the dialog at the bottom.
                items(players.size) { i -> GameRolesItem(players, i) { revele = it } }
                item {
                    Button(onClick = { enJeu = true }, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet),
                        content = ComposableSingletonsGameScreensAndroid.commencerLabel)
                }
            }
            else -> {
                // Elimination matches on uid and only flips isAlive; the dead stay listed, dimmed.
                items(players) { p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text((if (p.isAlive) "🟢 " else "💀 ") + p.name, color = Color.White.copy(alpha = if (p.isAlive) 1f else 0.4f),
                            modifier = Modifier.weight(1f))
                        if (p.isAlive) TextButton(onClick = { players = players.map { if (it.uid == p.uid) it.copy(isAlive = false) else it } },
                            content = ComposableSingletonsGameScreensAndroid.eliminerLabel)
                    }
                }
                item {
                    // Replaying clears roles and revives everyone, going back to setup with the
                    // same players.
                    Button(onClick = { players = players.map { it.copy(role = "", isAlive = true) }; rolesDistribues = false; enJeu = false },
                        modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = TogezerViolet),
                        content = ComposableSingletonsGameScreensAndroid.rejouerLabel)
                }
            }
        }
    }

    // The dialog is composed after the list, so it appears over it; both dismissing and OK clear
    // revele.
    revele?.let { p ->
        AlertDialog(
            onDismissRequest = { revele = null },
            title = ComposableSingletonsGameScreensAndroid.tonRoleLabel,
            text = { Text("${p.name} : ${p.role}", color = Color.White, fontSize = 18.sp) },
            confirmButton = { TextButton(onClick = { revele = null }, content = ComposableSingletonsGameScreensAndroid.okLabel) },
            containerColor = SurfaceDark,
        )
    }
}
