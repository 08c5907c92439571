/*
 * Keeps multiplayer game sessions in Firestore documents under "games", each with a "roles"
 * subcollection that holds one assignment document per player uid. A session starts in the "lobby"
 * phase with its creator as master and only player, and others join or leave through array
 * updates. distributeRoles then reads the player list, runs assignRoles locally, writes each role
 * and only afterwards moves the phase to night or day. Clients follow the session through
 * sessionFlow, read their own role with getMyRole, record day votes and close the game with
 * endGame.
 */
package fr.fendaro.togezer.features.games

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.UUID
import java.util.concurrent.CancellationException

// ═══════════════════════════════════════════════════════════════
// GAMES — Orchestrateur central
// Gère les sessions, la distribution des rôles, et les phases
// ═══════════════════════════════════════════════════════════════

object GameManager {
    private val db = FirebaseFirestore.getInstance()
    private val myUid get() = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    private val myName get() = FirebaseAuth.getInstance().currentUser?.displayName ?: ""

    // 1. Création de session
    suspend fun createGame(eventId: String, gameDef: GameDefinition): String? {
        // A random UUID is the document id, so the caller gets the session id back without a
        // separate read.
        val sessionId = UUID.randomUUID().toString()
        // runCatching turns any failure of the event lookup into a null bandId, so the game is
        // still created.
        val data = hashMapOf(
            "gameId" to gameDef.id,
            "eventId" to eventId,
            // La bande de l'événement : son classement (Gaming IRL) compte les parties de ses soirées.
            "bandId" to runCatching { db.collection("events").document(eventId).get().await().getString("bandeID") }.getOrNull(),
            "phase" to "lobby",
            "round" to 0,
            "masterUID" to myUid,
            "playerUIDs" to listOf(myUid),
            "aliveUIDs" to listOf(myUid),
            "dayVotes" to emptyMap<String, String>(),
            "playerNames" to mapOf(myUid to myName),
            "createdAt" to com.google.firebase.Timestamp.now()
        )
        // On success the caller gets the new session id. Other failures are logged and return
        // null, while cancellation is rethrown so that coroutine cancellation still propagates.
        return try {
            db.collection("games").document(sessionId).set(data).await()
            Log.d("GameMgr", "🟩 Partie créée: $sessionId (${gameDef.name})")
            sessionId
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { Log.e("GameMgr", "🟥 ${e.message}"); null }
    }

    // 2. Rejoindre une session
    suspend fun joinGame(sessionId: String) {
        val ref = db.collection("games").document(sessionId)
        // arrayUnion leaves the lists unchanged if the uid is already there. The three updates are
        // separate writes, so a failure partway through can leave the player listed but not alive,
        // or without a name.
        ref.update("playerUIDs", FieldValue.arrayUnion(myUid)).await()
        ref.update("aliveUIDs", FieldValue.arrayUnion(myUid)).await()
        // The dotted path sets a single entry of the playerNames map and leaves the other players'
        // names in place.
        ref.update("playerNames.$myUid", myName).await()
    }

    suspend fun leaveGame(sessionId: String) {
        val ref = db.collection("games").document(sessionId)
        // Only the two lists are trimmed, so the player's name and any day vote stay in the
        // document.
        ref.update("playerUIDs", FieldValue.arrayRemove(myUid)).await()
        ref.update("aliveUIDs", FieldValue.arrayRemove(myUid)).await()
    }

    // 3. Distribution des rôles
    suspend fun distributeRoles(sessionId: String, gameDef: GameDefinition): Boolean {
        // Nothing is written when playerUIDs is missing or is not a list, or when there are fewer
        // players than gameDef.minPlayers; the method then returns false.
        val doc = db.collection("games").document(sessionId).get().await()
        val players = doc.get("playerUIDs") as? List<String> ?: return false
        if (players.size < gameDef.minPlayers) return false

        val assignments = assignRoles(gameDef, players)
        // Roles are written one after another. If a write throws, the exception leaves the method
        // before the phase changes, and the roles already written stay in place.
        for ((uid, role) in assignments) {
            db.collection("games").document(sessionId)
                .collection("roles").document(uid).set(mapOf(
                    "roleId" to role.id, "roleName" to role.name,
                    "emoji" to role.emoji, "team" to role.team.name,
                    "assignedAt" to com.google.firebase.Timestamp.now()
                )).await()
        }

        // Passer à la phase suivante
        val nextPhase = if (gameDef.hasNightPhase) "night" else "day"
        // The round is set to 1 whenever play starts.
        db.collection("games").document(sessionId).update(mapOf("phase" to nextPhase, "round" to 1)).await()

        // Si Spyfall → choisir un lieu aléatoire
        if (gameDef.id == "spyfall") {
            // The location is written in a later update than the phase, so a listener can see the
            // new phase before a location exists.
            val location = GameCatalog.spyfallLocations.random()
            db.collection("games").document(sessionId).update("location", location).await()
        }

        Log.d("GameMgr", "🟩 Rôles distribués (${players.size} joueurs)")
        return true
    }

    // 4. Récupérer mon rôle
    suspend fun getMyRole(sessionId: String): GameRoleAssignment? {
        return try {
            val doc = db.collection("games").document(sessionId)
                .collection("roles").document(myUid).get().await()
            // Missing fields fall back to defaults, and a team string that matches no enum name
            // becomes VILLAGE. Any error other than cancellation returns null, the same result as
            // a missing role document.
            if (doc.exists()) GameRoleAssignment(
                roleId = doc.getString("roleId") ?: "",
                roleName = doc.getString("roleName") ?: "",
                emoji = doc.getString("emoji") ?: "❓",
                team = Team.values().find { it.name == doc.getString("team") } ?: Team.VILLAGE
            ) else null
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { null }
    }

    // 5. Observer la session en temps réel
    fun sessionFlow(sessionId: String): Flow<GameSession?> = callbackFlow {
        // Phases are stored in lowercase, such as "night", and are uppercased here to match
        // GamePhase names; an unmatched phase becomes LOBBY. Snapshot errors are ignored, and a
        // missing document sends null. awaitClose removes the listener when the collector stops.
        val l = db.collection("games").document(sessionId)
            .addSnapshotListener { snap, _ ->
                if (snap != null && snap.exists()) {
                    trySend(GameSession(
                        id = snap.id,
                        gameId = snap.getString("gameId") ?: "",
                        eventId = snap.getString("eventId") ?: "",
                        phase = GamePhase.values().find { it.name == snap.getString("phase")?.uppercase() } ?: GamePhase.LOBBY,
                        round = snap.getLong("round")?.toInt() ?: 0,
                        masterUID = snap.getString("masterUID") ?: "",
                        playerUIDs = snap.get("playerUIDs") as? List<String> ?: emptyList(),
                        aliveUIDs = snap.get("aliveUIDs") as? List<String> ?: emptyList(),
                        dayVotes = snap.get("dayVotes") as? Map<String, String> ?: emptyMap(),
                        winningTeam = snap.getString("winningTeam"),
                        location = snap.getString("location")
                    ))
                } else trySend(null)
            }
        awaitClose { l.remove() }
    }

    // 6. Voter quelqu'un lors du jour
    suspend fun voteDayTarget(sessionId: String, targetUID: String) {
        // Votes are keyed by the voter's uid, so voting again replaces the earlier target and each
        // player holds at most one vote.
        db.collection("games").document(sessionId)
            .update("dayVotes.$myUid", targetUID).await()
    }

    // 7. Fin de partie
    suspend fun endGame(sessionId: String, winningTeam: String) {
        // Phase and winner change in one update, so listeners never see "ended" without
        // winningTeam.
        db.collection("games").document(sessionId)
            .update(mapOf("phase" to "ended", "winningTeam" to winningTeam)).await()
    }

    // ═══════════════════════════════════════════════════
    // ALGORITHMES DE DISTRIBUTION PAR JEU
    // ═══════════════════════════════════════════════════

    internal fun assignRoles(gameDef: GameDefinition, players: List<String>): Map<String, GameRoleDef> {
        // Each branch hands out roles in the order of this shuffle, so the shuffle alone decides
        // who gets which role.
        val shuffled = players.shuffled()
        val result = mutableMapOf<String, GameRoleDef>()

        when (gameDef.id) {
            "loup_garou" -> {
                // For example, 8 players gives 2 wolves. Wolves take the first shuffled slots,
                // then each special role goes to one player, and everyone left becomes a villager.
                // Special roles that find no player left are not given out.
                val nbLoups = when {
                    players.size <= 6 -> 1
                    players.size <= 12 -> 2
                    else -> 3
                }
                val specialRoles = gameDef.roles.filter { it.id !in listOf("loup", "villageois") }

                var i = 0
                repeat(nbLoups) { if (i < shuffled.size) { result[shuffled[i]] = gameDef.roles.first { it.id == "loup" }; i++ } }
                for (role in specialRoles) {
                    if (i < shuffled.size) { result[shuffled[i]] = role; i++ }
                }
                val villageois = gameDef.roles.first { it.id == "villageois" }
                for (j in i until shuffled.size) result[shuffled[j]] = villageois
            }

            "among_us" -> {
                // For example, 6 players gives 1 imposter and 7 gives 2.
                val nbImposters = when { players.size <= 6 -> 1; else -> 2 }
                val imposter = gameDef.roles.first { it.id == "imposter" }
                val crewmate = gameDef.roles.first { it.id == "crewmate" }
                for ((i, p) in shuffled.withIndex()) result[p] = if (i < nbImposters) imposter else crewmate
            }

            "spyfall" -> {
                val spy = gameDef.roles.first { it.id == "spy" }
                val civilian = gameDef.roles.first { it.id == "civilian" }
                // There is exactly one spy: the first player after the shuffle.
                for ((i, p) in shuffled.withIndex()) result[p] = if (i == 0) spy else civilian
            }

            "mascarade" -> {
                // At most one distinct role goes to each player. If the catalogue has fewer roles
                // than players, the index wraps: with 5 roles and 7 players, the sixth and seventh
                // players get availableRoles[0] and availableRoles[1].
                val availableRoles = gameDef.roles.shuffled().take(players.size)
                for ((i, p) in shuffled.withIndex()) result[p] = availableRoles[i % availableRoles.size]
            }

            "time_bomb" -> {
                // The first nbSwat shuffled players become swat and the rest terrorists.
                val nbSwat = GameCatalog.swatCount(players.size)
                val swat = gameDef.roles.first { it.id == "swat" }
                val terrorist = gameDef.roles.first { it.id == "terrorist" }
                for ((i, p) in shuffled.withIndex()) result[p] = if (i < nbSwat) swat else terrorist
            }

            "blood_on_the_clocktower" -> {
                // Simplifié : distribution aléatoire parmi les rôles disponibles
                // One Imp and no evil role twice: with 5 players one minion is left out; players
                // beyond the 6 roles get a good role again.
                val imp = gameDef.roles.first { it.id == "imp" }
                val bons = gameDef.roles.filter { it.team == Team.BOTC_GOOD }.shuffled()
                val allRoles = listOf(imp) + bons + gameDef.roles.filter { it.team == Team.BOTC_EVIL && it != imp }.shuffled()
                // The list runs imp, then the good roles, then the other evil roles. Past its end,
                // getOrElse returns bons[index % bons.size]: with four good roles, index 7 gets
                // bons[3].
                for ((i, p) in shuffled.withIndex()) result[p] = allRoles.getOrElse(i) { bons[it % bons.size] }
            }

            else -> {}
        }
        // An unknown game id gives an empty map, so distributeRoles writes no roles but still
        // advances the phase.
        return result
    }
}
