/*
 * Reads and writes chat messages in the Firestore collection `tchatgzMessages`, and calls the
 * server API to notify recipients, erase the user's own copy and forward messages. feedFlow turns
 * a snapshot listener into a Flow of decoded, filtered lists. send resolves recipients through
 * audiencePour, which reads band, group or event documents, then writes the message and asks the
 * server to notify. Reactions and poll votes read the document, change the field in memory and
 * write the whole field back. The signed-in FirebaseAuth user gates the feed, audience resolution
 * in send and poll voting.
 */
package fr.fendaro.togezer.data.tchatgz

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.data.events.OrganisateurSession
import fr.fendaro.togezer.model.tchatgz.EncodageTchatGZ
import fr.fendaro.togezer.model.tchatgz.MessageContext
import fr.fendaro.togezer.model.tchatgz.Reaction
import fr.fendaro.togezer.model.tchatgz.TchatGZDiffusion
import fr.fendaro.togezer.model.tchatgz.TchatGZMessage

import java.util.Date

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

import org.json.JSONArray
import org.json.JSONObject

/**
 * Source des messages TchatGZ : collection Firestore `tchatgzMessages/{id}`.
 */
object TchatGZStore {

    private const val TAG = "TchatGZStore"
    private const val COLLECTION = "tchatgzMessages"

    /**
     * Single Firestore handle, created when the object is first used and shared by every method
     * here.
     */
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    // MARK: - Feed

    /**
     * Flux des messages dont l'utilisateur courant fait partie de l'audience,
     * envoyés depuis moins de [profondeurJours] jours (500 au plus), en ordre
     * chronologique et filtrés par [filter].
     */
    fun feedFlow(
        filter: TchatGZFilter = TchatGZFilter.All,
        profondeurJours: Int = 30
    ): Flow<List<TchatGZMessage>> = callbackFlow {
        // Computed once, when collection starts, so the time window stays fixed for as long as the
        // listener lives.
        val borne = RechercheMessages.borne(Date(), profondeurJours)
        val borneTs = Timestamp(borne)

        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // With no signed-in user, one empty list is emitted. The flow then stays open until
        // cancelled, because callbackFlow must end in awaitClose.
        if (uid.isNullOrBlank()) {
            trySend(emptyList())
            awaitClose { }
            return@callbackFlow
        }

        // Only messages listing this uid in audienceUIDs are returned. Sorting newest first before
        // limit(500) keeps the 500 most recent messages inside the window. For example, with 700
        // such messages in 30 days, the 200 oldest are dropped.
        val q = db.collection(COLLECTION)
            .whereArrayContains("audienceUIDs", uid)
            .whereGreaterThan("sentAt", borneTs)
            .orderBy("sentAt", Query.Direction.DESCENDING)
            .limit(500)

        // Fires on every change and each time emits the full list again. An error or a null
        // snapshot emits an empty list rather than closing the flow.
        val listener = q.addSnapshotListener { snapshot, error ->
            if (error != null) {
                android.util.Log.e(TAG, "🟥 feedFlow listener error", error)
                trySend(emptyList())
                return@addSnapshotListener
            }
            if (snapshot == null) {
                trySend(emptyList())
                return@addSnapshotListener
            }
            // Documents with no data, or ones that decode rejects, are skipped silently.
            val messages = snapshot.documents.mapNotNull { doc ->
                doc.data?.let { decode(it) }
            }
            // Firestore renvoie DESC (récent → ancien) ; on émet en ASC.
            val asc = messages.reversed()
            // The filter runs after the 500 limit. A filtered feed can therefore hold fewer
            // messages than actually match in the window.
            trySend(applyFilter(asc, filter))
        }
        // Removing the listener on cancellation stops Firestore from calling trySend on a closed
        // channel.
        awaitClose { listener.remove() }
    }

    /**
     * Calcule l'audience d'un [MessageContext] à partir des documents
     * Firestore correspondants.
     *
     * Retourne la liste d'UID destinataires, ou null si l'audience n'a pas pu
     * être résolue (refus de send). Pour les DM et le .none, l'audience est
     * construite par [TchatGZDiffusion.audience] sans aller-retour Firestore.
     */
    suspend fun audiencePour(ctx: MessageContext, moi: String): List<String>? {
        // A null result means a read failed, and send treats that as a refusal. Dm and None get an
        // empty list here because TchatGZDiffusion.audience builds their audience itself.
        val membres: List<String>? = try {
            when (ctx) {
                is MessageContext.Band -> membres("groups", ctx.id, "memberUIDs")
                is MessageContext.Group -> membres("tchatgzGroupes", ctx.id, "participantUIDs")
                is MessageContext.Event -> membresEvenement(ctx.id)
                is MessageContext.Dm, MessageContext.None -> emptyList()
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "🟥 audience de ${ctx.uniqueKey} illisible : ${e.message}")
            null
        }
        return TchatGZDiffusion.audience(ctx, moi, membres)
    }

    /**
     * A missing document or field, or a non-list value, gives an empty list. Entries that are not
     * Strings are dropped.
     */
    private suspend fun membres(collection: String, id: String, champ: String): List<String> {
        val doc = db.collection(collection).document(id).get().await()
        val brut = doc.get(champ) as? List<*> ?: return emptyList()
        return brut.filterIsInstance<String>()
    }

    /**
     * Membres d'un événement : organisateur, co-organisateurs,
     * participantUIDs et UID des participants lus par
     * [OrganisateurSession.lireParticipants].
     */
    private suspend fun membresEvenement(id: String): List<String> {
        // Four sources are merged by TchatGZDiffusion.membresEvenement: organizer, co-organizers,
        // participantUIDs and the participants decoded from either the `participants` field or
        // `participantsJSON`.
        val doc = db.collection("events").document(id).get().await()
        val participants = OrganisateurSession.lireParticipants(
            doc.get("participants"),
            doc.getString("participantsJSON"),
        )
        return TchatGZDiffusion.membresEvenement(
            doc.getString("organizerFirebaseUID"),
            (doc.get("coOrganizerUIDs") as? List<*>).orEmpty()
                .filterIsInstance<String>(),
            (doc.get("participantUIDs") as? List<*>).orEmpty()
                .filterIsInstance<String>(),
            participants.mapNotNull { it["firebaseUID"] as? String },
        )
    }

    // MARK: - Send

    /**
     * Envoi : résout l'audience si elle n'a pas été fournie, poste le
     * document, puis confie à `messages/notify` le soin de prévenir chaque
     * membre.
     */
    suspend fun send(msg: TchatGZMessage): Boolean {
        return try {
            val moi = FirebaseAuth.getInstance().currentUser?.uid
            // Audience is only resolved when the message has none and a user is signed in.
            // Otherwise the message is written as given, even with an empty audience.
            val message = if (msg.audienceUIDs.isEmpty() && moi != null) {
                val audience = audiencePour(msg.contextRef, moi)
                // Returning false here means nothing is written and no notification is sent.
                if (audience == null) {
                    android.util.Log.e(TAG, "🟥 send refuse : audience inconnue pour ${msg.contextRef.uniqueKey}")
                    return false
                }
                msg.copy(audienceUIDs = audience)
            } else msg
            // set replaces the whole document at message.id.
            db.collection(COLLECTION).document(message.id).set(encode(message)).await()
            android.util.Log.d(TAG, "🟩 send OK : ${message.id} → ${message.audienceUIDs.size} destinataire(s)")
            // Runs only after the write succeeded. msg.id equals message.id because copy keeps the
            // id. A notify failure reported through its Result is only logged, so send still
            // returns true.
            notifierDestinataires(msg.id)
            true
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(TAG, "🟥 send failed", e)
            false
        }
    }

    /**
     * Un échec de la notification est seulement journalisé : il ne fait
     * pas échouer un envoi déjà posté.
     */
    private suspend fun notifierDestinataires(messageId: String) {
        val corps = JSONObject().put("messageId", messageId)
        val reponse = TogezerApi.post("/api/messages/notify", corps)
        reponse.exceptionOrNull()?.let {
            android.util.Log.e(TAG, "🟥 notify : ${it.message}")
            return
        }
        val donnees = reponse.getOrThrow()
        // The server reason `aucun_destinataire` is logged as a warning. Otherwise the `sent`
        // count is logged, defaulting to 0 when absent.
        if (donnees.optString("reason") == "aucun_destinataire") {
            android.util.Log.w(TAG, "🟨 message $messageId sans destinataire")
        } else {
            android.util.Log.d(TAG, "🟩 notify → ${donnees.optInt("sent", 0)} push")
        }
    }

    // MARK: - Update / delete

    /**
     * Réécrit le texte du message et horodate l'édition (`editedAt`).
     */
    suspend fun editText(messageId: String, newText: String): Boolean {
        return try {
            // Firestore update fails on a missing document, so editing an unknown id returns
            // false.
            db.collection(COLLECTION)
                .document(messageId)
                .update(mapOf("text" to newText, "editedAt" to Timestamp.now()))
                .await()
            android.util.Log.d(TAG, "🟩 editText OK : $messageId")
            true
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(TAG, "🟥 editText failed", e)
            false
        }
    }

    /**
     * Demande au serveur d'effacer ma copie du message.
     */
    suspend fun effacerMaCopie(messageId: String): Boolean {
        // Only a failed Result counts as an error; the response body is ignored.
        val reponse = TogezerApi.post("/api/messages/$messageId/effacer", JSONObject())
        reponse.exceptionOrNull()?.let {
            android.util.Log.e(TAG, "🟥 effacer $messageId : ${it.message}")
            return false
        }
        android.util.Log.d(TAG, "🟩 copie effacee : $messageId")
        return true
    }

    /**
     * Bilan d'un transfert côté serveur : nombre de copies envoyées et de
     * destinations refusées.
     */
    data class BilanTransfert(val envoyes: Int, val refuses: Int)

    /**
     * Returns null without calling the server when vers is empty, or when the request fails.
     * Otherwise the counts are the lengths of the `envoyes` and `refuses` arrays, with a missing
     * array counting as 0. For example, 3 entries in `envoyes` and no `refuses` give
     * BilanTransfert(3, 0).
     */
    suspend fun transferer(
        messageId: String,
        vers: List<MessageContext>,
        avecAuteur: Boolean,
        avecCanal: Boolean,
    ): BilanTransfert? {
        if (vers.isEmpty()) return null
        /**
         * Each destination is encoded by destinationJSON, keeping the order of vers.
         */
        val destinations = JSONArray(vers.map { destinationJSON(it) })
        val corps = JSONObject()
            .put("destinations", destinations)
            .put("avecAuteur", avecAuteur)
            .put("avecCanal", avecCanal)
        val reponse = TogezerApi.post("/api/messages/$messageId/transferer", corps)
        reponse.exceptionOrNull()?.let {
            android.util.Log.e(TAG, "🟥 transferer $messageId : ${it.message}")
            return null
        }
        val donnees = reponse.getOrThrow()
        val bilan = BilanTransfert(
            envoyes = donnees.optJSONArray("envoyes")?.length() ?: 0,
            refuses = donnees.optJSONArray("refuses")?.length() ?: 0,
        )
        android.util.Log.d(
            TAG,
            "🟩 transfert : ${bilan.envoyes} copie(s), ${bilan.refuses} refus — " +
                "auteur=$avecAuteur canal=$avecCanal"
        )
        return bilan
    }

    /**
     * Le DM se déclare par son `otherUID`.
     */
    private fun destinationJSON(ctx: MessageContext): JSONObject = when (ctx) {
        is MessageContext.Event -> JSONObject().put("type", "event").put("id", ctx.id)
        is MessageContext.Band -> JSONObject().put("type", "band").put("id", ctx.id)
        is MessageContext.Group -> JSONObject().put("type", "group").put("id", ctx.id)
        is MessageContext.Dm -> JSONObject().put("type", "dm").put("otherUID", ctx.otherUID)
        is MessageContext.None -> JSONObject().put("type", "none")
    }

    /**
     * Suppression douce : pose `deletedAt` sur le document.
     */
    suspend fun delete(messageId: String): Boolean {
        // The document is kept; only `deletedAt` is set to the current time. Like editText, this
        // fails on a missing id.
        return try {
            db.collection(COLLECTION)
                .document(messageId)
                .update(mapOf("deletedAt" to Timestamp.now()))
                .await()
            android.util.Log.d(TAG, "🟩 delete OK : $messageId")
            true
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(TAG, "🟥 delete failed", e)
            false
        }
    }

    // MARK: - Réactions

    /**
     * Toggle : si l'utilisateur a déjà réagi avec cette emoji → retire ;
     * sinon → ajoute. Empêche les doublons.
     */
    suspend fun addReaction(messageId: String, emoji: String, userUID: String): Boolean {
        return try {
            val docRef = db.collection(COLLECTION).document(messageId)
            // The current reactions are read first because the toggle decision depends on them. A
            // missing document gives an empty map here, but the update below then fails.
            val snapshot = docRef.get().await()
            val data = snapshot.data ?: emptyMap()
            val current = EncodageTchatGZ.lireReactions(data).toMutableList()

            // For example, with [👍 by A], a 👍 from A empties the list, while a 👍 from B adds a
            // second entry.
            val existingIndex = current.indexOfFirst { it.emoji == emoji && it.userUID == userUID }
            if (existingIndex >= 0) {
                // Toggle off
                current.removeAll { it.emoji == emoji && it.userUID == userUID }
            } else {
                // Toggle on
                current.add(Reaction(emoji = emoji, userUID = userUID))
            }

            val updatedMaps = current.map { it.toMap() }
            // `reactions` and `reactionsJSON` are written in one update, so both encodings hold
            // the same list.
            docRef.update(
                mapOf(
                    "reactions" to updatedMaps,
                    "reactionsJSON" to EncodageTchatGZ.serializeReactionsJSON(current)
                )
            ).await()
            android.util.Log.d(TAG, "🟩 addReaction toggled : $emoji by $userUID on $messageId")
            true
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(TAG, "🟥 addReaction failed", e)
            false
        }
    }

    // MARK: - Lecture

    suspend fun markAsRead(messageId: String, userUID: String): Boolean {
        return try {
            val docRef = db.collection(COLLECTION).document(messageId)
            // The dotted path sets only this user's key inside `readBy` and leaves other readers
            // untouched. Repeated calls overwrite the timestamp.
            docRef.update(mapOf("readBy.$userUID" to Timestamp.now())).await()
            true
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(TAG, "🟥 markAsRead failed", e)
            false
        }
    }

    // MARK: - Sondage

    /**
     * Enregistre le vote (ou la rétractation) de l'utilisateur courant sur le
     * sondage `tchatgzMessages/{id}.pollData` :
     *   allowMultiple == false → option unique (remplace le vote précédent) ;
     *   allowMultiple == true  → multi-choix (toggle l'option dans la liste) ;
     *   optionId == null       → retrait du vote courant.
     *
     * Le sondage est relu puis réécrit en entier, avec les votes des autres
     * membres.
     */
    suspend fun voteOnPoll(messageId: String, optionId: String?): Boolean {
        return try {
            // Without a signed-in user the method returns false before any read.
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return false
            val docRef = db.collection(COLLECTION).document(messageId)
            val snapshot = docRef.get().await()
            // If pollData cannot be decoded, nothing is written.
            val current = EncodageTchatGZ.lirePoll(snapshot.get("pollData"))
                ?: run {
                    android.util.Log.e(TAG, "🟥 voteOnPoll : sondage illisible sur $messageId")
                    return false
                }

            val mutableVotes = current.votes.toMutableMap()
            // For example, with allowMultiple and votes[uid] = [a], voting a empties the list and
            // removes uid, while voting b gives [a, b]. With a single choice, voting b simply
            // gives [b].
            if (optionId == null) {
                mutableVotes.remove(uid)
            } else if (current.allowMultiple) {
                val optionsVotees = mutableVotes[uid]?.toMutableList() ?: mutableListOf()
                if (optionsVotees.contains(optionId)) {
                    optionsVotees.remove(optionId)
                } else {
                    optionsVotees.add(optionId)
                }
                if (optionsVotees.isEmpty()) mutableVotes.remove(uid)
                else mutableVotes[uid] = optionsVotees
            } else {
                mutableVotes[uid] = listOf(optionId)
            }

            val nouveau = current.copy(votes = mutableVotes)
            // The whole pollData map is replaced, including the other members' votes as they were
            // just read.
            docRef.update("pollData", nouveau.toMap()).await()
            android.util.Log.d(TAG, "🟩 voteOnPoll OK : $optionId on $messageId")
            true
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(TAG, "🟥 voteOnPoll failed", e)
            false
        }
    }

    // MARK: - Filtrage local

    private fun applyFilter(messages: List<TchatGZMessage>, filter: TchatGZFilter): List<TchatGZMessage> {
        // Every case filters the already decoded list. Context compares uniqueKey, so any two
        // contexts with the same key match.
        return when (filter) {
            is TchatGZFilter.All -> messages
            is TchatGZFilter.Context -> messages.filter { it.contextRef.uniqueKey == filter.ctx.uniqueKey }
            is TchatGZFilter.Author -> messages.filter { it.authorUID == filter.uid }
            is TchatGZFilter.System -> messages.filter { it.isSystem }
            is TchatGZFilter.TgzAiOnly -> messages.filter { it.isTGZAI }
            is TchatGZFilter.HasMedia -> messages.filter { it.hasMedia }
            is TchatGZFilter.HasReactions -> messages.filter { it.hasReactions }
        }
    }

    // MARK: - Encode / Decode (délégués à [EncodageTchatGZ])

    fun encode(m: TchatGZMessage): Map<String, Any?> = EncodageTchatGZ.encode(m)

    /**
     * A null result makes feedFlow drop that document.
     */
    fun decode(d: Map<String, Any?>): TchatGZMessage? = EncodageTchatGZ.decode(d)
}
