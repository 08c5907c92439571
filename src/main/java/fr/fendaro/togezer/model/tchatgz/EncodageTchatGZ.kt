/*
 * Converts chat messages to and from Firestore document maps, writing author, context, attachments
 * and reactions both as native nested maps and as org.json strings so that decoding can fall back
 * to the string form. encode starts from the fields every message has, then adds each optional
 * field only when it is non-null, non-empty or true, so a missing key decodes to the default
 * value. decode needs an id, a Timestamp sentAt and a readable author, and returns null without
 * them. The private serialize/parse pairs catch every parsing exception and return null, None or
 * an empty list instead. The object holds no state of its own.
 */
package fr.fendaro.togezer.model.tchatgz

import com.google.firebase.Timestamp
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helper d'encodage Firestore pour [TchatGZMessage].
 *
 * Les champs structurés (author, contextRef, mediaAttachments, reactions) sont écrits
 * à la fois en `Map<String, Any>` native et en chaîne JSON (`authorJSON`,
 * `contextRefJSON`, `mediaAttachmentsJSON`, `reactionsJSON`).
 * En lecture, la Map native est prioritaire et la chaîne JSON sert de repli.
 */
object EncodageTchatGZ {

    /** Encode un message en Map Firestore-compatible. */
    fun encode(m: TchatGZMessage): Map<String, Any> {
        // The contextKey entry is written along with both context forms so that decode can still
        // rebuild the context through depuisCle when the map and the JSON string both yield None.
        val data = mutableMapOf<String, Any>(
            "id" to m.id,
            "sentAt" to Timestamp(m.sentAt),
            "contextKey" to m.contextRef.uniqueKey,
            "contextRef" to m.contextRef.toMap(),
            "author" to m.author.toMap(),
            // Format JSON-string
            "authorJSON" to serializeAuthorJSON(m.author),
            "contextRefJSON" to serializeContextJSON(m.contextRef)
        )
        m.authorUID?.let { data["authorUID"] = it }
        m.text?.let { data["text"] = it }
        // The JSON copies exist only alongside a non-empty list, so an empty list writes neither
        // key and decode returns an empty list.
        if (m.mediaAttachments.isNotEmpty()) {
            data["mediaAttachments"] = m.mediaAttachments.map { it.toMap() }
            data["mediaAttachmentsJSON"] = serializeMediaJSON(m.mediaAttachments)
        }
        m.replyToMessageId?.let { data["replyToMessageId"] = it }
        if (m.reactions.isNotEmpty()) {
            data["reactions"] = m.reactions.map { it.toMap() }
            data["reactionsJSON"] = serializeReactionsJSON(m.reactions)
        }
        m.editedAt?.let { data["editedAt"] = Timestamp(it) }
        m.deletedAt?.let { data["deletedAt"] = Timestamp(it) }
        // Each reader uid maps to a Timestamp; on decode, entries whose value is not a Timestamp
        // are dropped.
        if (m.readBy.isNotEmpty()) {
            data["readBy"] = m.readBy.mapValues { Timestamp(it.value) }
        }
        if (m.mentions.isNotEmpty()) data["mentions"] = m.mentions
        if (m.hashtags.isNotEmpty()) data["hashtags"] = m.hashtags
        m.pollData?.let { data["pollData"] = it.toMap() }
        // False is never stored; decode treats a missing key as false.
        if (m.isCritical) data["isCritical"] = true
        if (m.audienceUIDs.isNotEmpty()) data["audienceUIDs"] = m.audienceUIDs
        return data
    }

    /** Décode une Map Firestore en TchatGZMessage. Null si invalide.
     *  Tolère le format Map natif **et** le format JSON-string
     *  pour author, contextRef, mediaAttachments, reactions. */
    fun decode(d: Map<String, Any?>): TchatGZMessage? {
        // A sentAt stored as anything other than a Timestamp, such as a raw number, rejects the
        // whole message just like a missing id.
        val id = d["id"] as? String ?: return null
        val sentAt = (d["sentAt"] as? Timestamp)?.toDate() ?: return null
        // If neither the native map nor authorJSON gives an author, the elvis chain returns null
        // from decode and the message is dropped.
        val author = MessageAuthor.fromMap(d["author"] as? Map<String, Any?>)
            ?: (d["authorJSON"] as? String)?.let { parseAuthorJSON(it) }
            ?: return null
        // contextRef : premier contexte différent de None parmi Map native, JSON, contextKey
        val contextRef = listOfNotNull(
            MessageContext.fromMap(d["contextRef"] as? Map<String, Any?>),
            (d["contextRefJSON"] as? String)?.let { parseContextJSON(it) },
            MessageContext.depuisCle(d["contextKey"] as? String)
        ).firstOrNull { it !is MessageContext.None } ?: MessageContext.None
        // mediaAttachments : Map native → JSON
        val mediaAttachments = lireMedias(d)
        // reactions : Map native → JSON
        val reactions = lireReactions(d)

        // For example, readBy {"u1": Timestamp, "u2": "x"} decodes to a map holding only u1.
        val readBy = (d["readBy"] as? Map<String, Any?>)
            ?.mapNotNull { (k, v) -> (v as? Timestamp)?.toDate()?.let { k to it } }
            ?.toMap() ?: emptyMap()

        return TchatGZMessage(
            id = id,
            text = d["text"] as? String,
            sentAt = sentAt,
            author = author,
            contextRef = contextRef,
            mediaAttachments = mediaAttachments,
            replyToMessageId = d["replyToMessageId"] as? String,
            reactions = reactions,
            editedAt = (d["editedAt"] as? Timestamp)?.toDate(),
            deletedAt = (d["deletedAt"] as? Timestamp)?.toDate(),
            readBy = readBy,
            mentions = (d["mentions"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            hashtags = (d["hashtags"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            pollData = lirePoll(d["pollData"]),
            audienceUIDs = (d["audienceUIDs"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            isCritical = d["isCritical"] as? Boolean ?: false,
            transfere = MessageTransfere.fromMap(d["transfere"] as? Map<String, Any?>)
        )
    }

    /** Lit les pièces jointes : Map native → JSON. */
    @Suppress("UNCHECKED_CAST")
    fun lireMedias(d: Map<String, Any?>): List<MediaAttachment> {
        // mapNotNull drops entries that are not maps or that fromMap rejects. The JSON string is
        // read only when no native entry survives, so three native entries with one unreadable
        // give two attachments and the JSON copy is ignored.
        val maps = (d["mediaAttachments"] as? List<*>)
            ?.mapNotNull { MediaAttachment.fromMap(it as? Map<String, Any?>) } ?: emptyList()
        if (maps.isNotEmpty()) return maps
        return (d["mediaAttachmentsJSON"] as? String)?.let { parseMediaJSON(it) } ?: emptyList()
    }

    /** Lit les réactions : Map native → JSON. */
    @Suppress("UNCHECKED_CAST")
    fun lireReactions(d: Map<String, Any?>): List<Reaction> {
        // The same rule applies as for attachments: any readable native reaction wins over
        // reactionsJSON, and JSON is used only when the native list is missing or entirely
        // unreadable.
        val maps = (d["reactions"] as? List<*>)
            ?.mapNotNull { Reaction.fromMap(it as? Map<String, Any?>) } ?: emptyList()
        if (maps.isNotEmpty()) return maps
        return (d["reactionsJSON"] as? String)?.let { parseReactionsJSON(it) } ?: emptyList()
    }

    /**
     * Lit un sondage : Map native OU chaîne JSON.
     * Symétrique de [serializePollJSON].
     */
    @Suppress("UNCHECKED_CAST")
    fun lirePoll(v: Any?): InlinePoll? = when (v) {
        is String -> parsePollJSON(v)
        is Map<*, *> -> InlinePoll.fromMap(v as Map<String, Any?>)
        else -> null
    }

    // ─── Sérialisation JSON ──────────────────────

    private fun serializeAuthorJSON(author: MessageAuthor): String {
        // The type tags written here must match parseAuthorJSON's branches exactly, including the
        // case of "tgzAI".
        val obj = JSONObject()
        when (author) {
            is MessageAuthor.Human -> { obj.put("type", "human"); obj.put("uid", author.uid) }
            MessageAuthor.TgzAi -> obj.put("type", "tgzAI")
            MessageAuthor.System -> obj.put("type", "system")
        }
        return obj.toString()
    }

    private fun parseAuthorJSON(s: String): MessageAuthor? {
        return try {
            val obj = JSONObject(s)
            // optString returns an empty string for a missing type, which falls to the else
            // branch. A "human" entry without a uid throws in getString and ends up as null
            // through the catch.
            when (obj.optString("type")) {
                "human" -> MessageAuthor.Human(obj.getString("uid"))
                "tgzAI" -> MessageAuthor.TgzAi
                "system" -> MessageAuthor.System
                else -> null
            }
        } catch (_: Exception) { null }
    }

    private fun serializeContextJSON(ctx: MessageContext): String {
        val obj = JSONObject()
        // Band, Event and Group all store their identifier under the same "id" key, so only the
        // type tag tells them apart when parsing.
        when (ctx) {
            is MessageContext.Dm -> { obj.put("type", "dm"); obj.put("otherUID", ctx.otherUID) }
            is MessageContext.Band -> { obj.put("type", "band"); obj.put("id", ctx.id) }
            is MessageContext.Event -> { obj.put("type", "event"); obj.put("id", ctx.id) }
            is MessageContext.Group -> { obj.put("type", "group"); obj.put("id", ctx.id) }
            MessageContext.None -> obj.put("type", "none")
        }
        return obj.toString()
    }

    private fun parseContextJSON(s: String): MessageContext {
        return try {
            val obj = JSONObject(s)
            // An unknown type or a malformed string gives None rather than null, and decode's
            // filter then skips it in favour of the next source.
            when (obj.optString("type")) {
                "dm" -> MessageContext.Dm(obj.getString("otherUID"))
                "band" -> MessageContext.Band(obj.getString("id"))
                "event" -> MessageContext.Event(obj.getString("id"))
                "group" -> MessageContext.Group(obj.getString("id"))
                else -> MessageContext.None
            }
        } catch (_: Exception) { MessageContext.None }
    }

    private fun serializeMediaJSON(media: List<MediaAttachment>): String {
        val arr = JSONArray()
        for (att in media) {
            val o = JSONObject()
            when (att) {
                is MediaAttachment.Photo -> {
                    o.put("type", "photo")
                    o.put("url", att.url)
                    // Width and height are read back with optInt, so a missing dimension parses as
                    // 0.
                    o.put("width", att.width)
                    o.put("height", att.height)
                }
                is MediaAttachment.Video -> {
                    o.put("type", "video")
                    o.put("url", att.url)
                    o.put("thumbnailURL", att.thumbnailURL)
                    o.put("duration", att.duration)
                }
                is MediaAttachment.Voice -> {
                    o.put("type", "voice")
                    o.put("url", att.url)
                    o.put("duration", att.duration)
                    val wa = JSONArray()
                    // The waveform floats are written as doubles and narrowed back with toFloat on
                    // parse. Widening float to double is exact, so the values survive the round
                    // trip.
                    att.waveform.forEach { wa.put(it.toDouble()) }
                    o.put("waveform", wa)
                }
            }
            arr.put(o)
        }
        return arr.toString()
    }

    private fun parseMediaJSON(s: String): List<MediaAttachment> {
        return try {
            val arr = JSONArray(s)
            val out = mutableListOf<MediaAttachment>()
            // Each element must be a JSON object with a url. An element that breaks this throws,
            // and the catch turns the whole list into an empty list.
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // An unknown type gives null and only that element is skipped, so [{"type":"gif"},
                // photo] parses to just the photo. For videos, a missing thumbnailURL becomes an
                // empty string and a missing duration becomes NaN through optDouble.
                val m: MediaAttachment? = when (o.optString("type")) {
                    "photo" -> MediaAttachment.Photo(
                        o.getString("url"),
                        o.optInt("width"),
                        o.optInt("height")
                    )
                    "video" -> MediaAttachment.Video(
                        o.getString("url"),
                        o.optString("thumbnailURL"),
                        o.optDouble("duration")
                    )
                    "voice" -> {
                        // A voice entry without a waveform parses with an empty waveform rather
                        // than failing.
                        val wa = o.optJSONArray("waveform") ?: JSONArray()
                        val w = mutableListOf<Float>()
                        for (j in 0 until wa.length()) w.add(wa.getDouble(j).toFloat())
                        MediaAttachment.Voice(
                            o.getString("url"),
                            o.optDouble("duration"),
                            w
                        )
                    }
                    else -> null
                }
                if (m != null) out.add(m)
            }
            out
        } catch (_: Exception) { emptyList() }
    }

    fun serializeReactionsJSON(reactions: List<Reaction>): String {
        val arr = JSONArray()
        for (r in reactions) {
            val o = JSONObject()
            o.put("id", r.id)
            o.put("emoji", r.emoji)
            o.put("userUID", r.userUID)
            // Milliseconds are stored as fractional seconds, so 1500 ms is written as 1.5. The
            // parser multiplies by 1000 and truncates to a Long.
            o.put("createdAt", r.createdAt.time / 1000.0) // secondes
            arr.put(o)
        }
        return arr.toString()
    }

    private fun parseReactionsJSON(s: String): List<Reaction> {
        return try {
            val arr = JSONArray(s)
            val out = mutableListOf<Reaction>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // When the id is missing, a new random UUID is generated on every parse, so the
                // same stored reaction gets a different id on each read. A missing createdAt gives
                // NaN, which toLong turns into 0, the epoch. A missing emoji or userUID throws and
                // empties the whole list.
                out.add(Reaction(
                    id = o.optString("id", UUID.randomUUID().toString()),
                    emoji = o.getString("emoji"),
                    userUID = o.getString("userUID"),
                    createdAt = Date((o.optDouble("createdAt") * 1000).toLong())
                ))
            }
            out
        } catch (_: Exception) { emptyList() }
    }

    private fun serializePollJSON(poll: InlinePoll): String {
        // question, allowMultiple, options[{id,text}], votes{optionId:[uids]}
        val obj = JSONObject()
        obj.put("question", poll.question)
        obj.put("allowMultiple", poll.allowMultiple)
        val options = JSONArray()
        poll.options.forEach {
            options.put(JSONObject().apply { put("id", it.id); put("text", it.text) })
        }
        obj.put("options", options)
        val votes = JSONObject()
        // Each option id becomes a key of the votes object, and its value is the array of voter
        // uids.
        poll.votes.forEach { (optionId, uids) ->
            val arr = JSONArray(); uids.forEach { arr.put(it) }
            votes.put(optionId, arr)
        }
        obj.put("votes", votes)
        return obj.toString()
    }

    private fun parsePollJSON(s: String): InlinePoll? {
        return try {
            val obj = JSONObject(s)
            // options and question are required, and any failure there returns null, which
            // lirePoll passes on as no poll. votes is optional and defaults to an empty map.
            // allowMultiple defaults to false.
            val optsArr = obj.getJSONArray("options")
            val options = mutableListOf<InlinePollOption>()
            for (i in 0 until optsArr.length()) {
                val o = optsArr.getJSONObject(i)
                options.add(InlinePollOption(id = o.getString("id"), text = o.getString("text")))
            }
            val votesObj = obj.optJSONObject("votes") ?: JSONObject()
            val votes = mutableMapOf<String, List<String>>()
            val keys = votesObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // A votes value that is not an array, or a voter entry that is not a string,
                // throws and discards the whole poll.
                val a = votesObj.getJSONArray(k)
                val list = mutableListOf<String>()
                for (i in 0 until a.length()) list.add(a.getString(i))
                votes[k] = list
            }
            InlinePoll(
                question = obj.getString("question"),
                options = options,
                allowMultiple = obj.optBoolean("allowMultiple", false),
                votes = votes
            )
        } catch (_: Exception) { null }
    }
}
