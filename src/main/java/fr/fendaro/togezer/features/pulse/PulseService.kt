/*
 * Reads, publishes and updates social posts ("pulses") in the Firestore "pulses" collection for
 * the signed-in Firebase user. The feed merges two live queries, one for pulses whose audienceUIDs
 * contain the user and one for pulses whose visibility is "everyone", both limited to the last
 * three days, then removes duplicates by id and keeps the newest 30. Publishing works in order: it
 * resolves the audience through formePulse, uploads any photo or audio to Storage, writes the
 * pulse document, declares points, and then makes a best-effort write to pulseLocations. Likes
 * rewrite the whole list, while comments are appended with arrayUnion.
 */
package fr.fendaro.togezer.features.pulse

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import fr.fendaro.togezer.features.freemium.PointsService
import fr.fendaro.togezer.model.pulse.AudiencePulse
import fr.fendaro.togezer.model.pulse.FormePulse
import fr.fendaro.togezer.model.pulse.formePulse
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.tasks.await

/**
 * Fil social : lecture du fil, publication des pulses, likes et commentaires.
 */
object PulseService {

    private val db = FirebaseFirestore.getInstance()
    /**
     * Shared by formatDate and uses French month abbreviations, for example "5 mars · 14:07".
     */
    private val dateFmt = SimpleDateFormat("d MMM · HH:mm", Locale.FRANCE)

    /**
     * Mon fil : les pulses des trois derniers jours dont je suis lecteur,
     * plus les pulses publics, dédoublonnés et triés du plus récent au plus
     * ancien (30 au plus).
     *
     * Sans utilisateur : rien.
     */
    fun feedFlow(): Flow<List<PulseItem>> {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // With no signed-in user this flow emits one empty list and completes, and no listener is
        // registered.
        if (uid.isNullOrBlank()) return flowOf(emptyList())
        // The cutoff is computed once, when feedFlow is called, so it stays fixed for as long as
        // the flow is collected.
        val depuis = Timestamp(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -3) }.time)
        // combine emits only after both queries have sent a first list, and then again on every
        // new snapshot from either one. Each query returns at most 30 items, so up to 60 are
        // merged before take(30). A null createdAt sorts as Long.MAX_VALUE and so appears first.
        return combine(
            feedFlux(depuis) { it.whereArrayContains("audienceUIDs", uid) },
            feedFlux(depuis) { it.whereEqualTo("visibility", "everyone") }
        ) { miens, publics ->
            // dédoublonner par id — un pulse arrive par les deux chemins
            (miens + publics).associateBy { it.id }.values
                .sortedByDescending { it.createdAt?.toDate()?.time ?: Long.MAX_VALUE }
                .take(30)
        }
    }

    /**
     * Écoute les 30 pulses les plus récents écrits après [depuis], filtrés
     * par [lire].
     */
    private fun feedFlux(depuis: Timestamp, lire: (Query) -> Query): Flow<List<PulseItem>> = callbackFlow {
        // The caller's filter is applied before the date range, ordering and limit that both feed
        // queries share.
        val registration = lire(db.collection("pulses"))
            .whereGreaterThan("createdAt", depuis)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(30)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    // On error nothing is sent, so the combined feed keeps showing the last list
                    // it received.
                    android.util.Log.e("Pulse", "🟥 fil : ${err.message}")
                    return@addSnapshotListener
                }
                // Documents that fail to decode return null and are dropped by mapNotNull.
                val items = snap?.documents?.mapNotNull { doc -> doc.decoder() }.orEmpty()
                trySend(items)
            }
        // The Firestore listener is removed when the collector cancels or the flow closes.
        awaitClose { registration.remove() }
    }

    /**
     * Decodes a document with defaults for missing fields. Text prefers "transcription" over
     * "text", the photo prefers "photoURLString" over "photoURL", and a missing or blank
     * visibility becomes "private". A comment with no "id" gets a new random UUID on every decode,
     * so its id changes from one snapshot to the next.
     */
    private fun DocumentSnapshot.decoder(): PulseItem? {
        return try {
            // The cast only checks for a List. A non-Map element fails later inside map, and the
            // catch below then drops the whole pulse.
            @Suppress("UNCHECKED_CAST")
            val commentsRaw = get("comments") as? List<Map<String, Any>> ?: emptyList()
            PulseItem(
                id = id,
                authorUID = getString("authorUID") ?: "",
                authorName = getString("authorName") ?: "",
                text = getString("transcription") ?: getString("text") ?: "",
                hashtags = (get("hashtags") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                latitude = getDouble("latitude") ?: 0.0,
                longitude = getDouble("longitude") ?: 0.0,
                address = getString("address") ?: "",
                visibility = getString("visibility")?.takeIf { it.isNotBlank() } ?: "private",
                photoURL = getString("photoURLString") ?: getString("photoURL"),
                likes = (get("likes") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                comments = commentsRaw.map { map ->
                    PulseComment(
                        id = map["id"] as? String ?: UUID.randomUUID().toString(),
                        authorName = map["authorName"] as? String ?: "",
                        text = map["text"] as? String ?: "",
                        date = map["date"] as? Timestamp
                    )
                },
                createdAt = getTimestamp("createdAt"),
                status = getString("status") ?: "sent"
            )
        } catch (e: Exception) {
            // Any decoding exception discards just this document rather than the feed.
            null
        }
    }

    /**
     * Créer un pulse.
     *
     * Les membres d'une bande et les contacts ne sont lus que lorsque
     * l'audience l'exige ; une lecture en échec laisse la valeur à null.
     *
     * @return l'id du pulse créé
     * @throws IllegalStateException si personne n'est connecté ou si
     *         l'audience ne peut pas être résolue
     */
    suspend fun createPulse(
        text: String,
        hashtags: List<String>,
        lat: Double,
        lng: Double,
        address: String,
        audience: AudiencePulse,
        bandId: String? = null,
        sharedWith: List<String> = emptyList(),
        photo: Bitmap? = null,
        audio: File? = null
    ): String {
        val auth = FirebaseAuth.getInstance().currentUser
            ?: throw IllegalStateException("aucune session : un pulse est signe par son auteur")
        val uid = auth.uid
        val authorName = auth.displayName ?: ""
        val pulseId = UUID.randomUUID().toString()

        // Members are read only for a BANDE audience with a bandId. A missing field or a failed
        // read leaves null.
        val memberUIDs = if (audience == AudiencePulse.BANDE && bandId != null) {
            try {
                val snap = db.collection("groups").document(bandId).get().await()
                (snap.get("memberUIDs") as? List<*>)?.filterIsInstance<String>()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { android.util.Log.e("Pulse", "🟥 membres de la bande ${bandId.take(8)} : ${e.message}"); null }
        } else null

        // A missing contactUIDs field gives an empty list, but a failed read gives null, so
        // formePulse receives different inputs in the two cases.
        val contactUIDs = if (audience == AudiencePulse.CONTACTS) {
            try {
                val snap = db.collection("users").document(uid).get().await()
                (snap.get("contactUIDs") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { android.util.Log.e("Pulse", "🟥 mes contacts : ${e.message}"); null }
        } else null

        // Resolving the audience comes before the uploads, so an unresolvable audience throws
        // before any file reaches Storage.
        val forme = formePulse(
            audience, uid, bandId,
            memberUIDs, contactUIDs, sharedWith
        ) ?: throw IllegalStateException(
            "audience non resolvable : le pulse n'est pas ecrit plutot que lu par personne"
        )

        // The photo is encoded as JPEG at quality 85 under the author's uid, with a millisecond
        // timestamp in the path. Both uploads finish before the document is written, so a failure
        // afterwards leaves the files already in Storage.
        val photoURL = photo?.let { image ->
            val out = ByteArrayOutputStream()
            image.compress(Bitmap.CompressFormat.JPEG, 85, out)
            val ref = FirebaseStorage.getInstance().reference
                .child("pulses/$uid/${System.currentTimeMillis()}_pulse.jpg")
            ref.putBytes(out.toByteArray()).await()
            ref.downloadUrl.await().toString()
        }
        // The voice note goes up the same way, before the document that points to it.
        val audioURL = audio?.let { note ->
            val ref = FirebaseStorage.getInstance().reference
                .child("pulses/$uid/${System.currentTimeMillis()}_pulse.m4a")
            ref.putFile(Uri.fromFile(note)).await()
            ref.downloadUrl.await().toString()
        }

        // The map writes both authorID and authorUID, while the decoder reads only authorUID.
        // createdAt is a server timestamp, so it reads as null locally until the server sets it.
        val data = hashMapOf<String, Any?>(
            "id" to pulseId,
            "authorID" to uid,
            "authorUID" to uid,
            "authorName" to authorName,
            "transcription" to text,
            "hashtags" to hashtags,
            "latitude" to lat,
            "longitude" to lng,
            "address" to address,
            "visibility" to forme.visibility,
            "bandID" to forme.bandID,
            "sharedWith" to forme.sharedWith,
            "audienceUIDs" to forme.audienceUIDs,
            "photoURLString" to photoURL,
            "audioURLString" to audioURL,
            "status" to "sent",
            "likes" to emptyList<String>(),
            "comments" to emptyList<String>(),
            "createdAt" to FieldValue.serverTimestamp()
        )
        // The document id equals the "id" field, and toggleLike and addComment later address the
        // pulse by this id.
        db.collection("pulses").document(pulseId).set(data).await()
        // Points are declared only after the document write succeeds.
        PointsService.declarer(PointsService.Action.PULSE_SEND, pulseId)
        android.util.Log.d(
            "Pulse", "🟩 Pulse publie : ${pulseId.take(8)} " +
                "(${forme.visibility}, ${forme.audienceUIDs.size} lecteur(s))"
        )
        // Runs last, and any error it hits is only logged, so the pulse id is still returned.
        ecrireLaPosition(pulseId, uid, lat, lng, forme)
        return pulseId
    }

    /**
     * Position du pulse, visible des mêmes lecteurs que lui et expirant après
     * 24 h. Un échec est journalisé sans interrompre la publication.
     */
    private suspend fun ecrireLaPosition(
        pulseId: String,
        uid: String,
        latitude: Double,
        longitude: Double,
        formePulse: FormePulse
    ) {
        // The position 0.0, 0.0 is treated as having no location, and nothing is written.
        if (latitude == 0.0 && longitude == 0.0) return
        // A public pulse stores an empty audience list. Otherwise the audience is the same list of
        // readers as the pulse. expiresAt uses the device clock: 24 * 3600 * 1000 = 86,400,000 ms
        // later.
        val data = hashMapOf<String, Any>(
            "pulseId" to pulseId,
            "authorUID" to uid,
            "latitude" to latitude,
            "longitude" to longitude,
            "audience" to (if (formePulse.visibility == "everyone") emptyList() else formePulse.audienceUIDs),
            "createdAt" to FieldValue.serverTimestamp(),
            "expiresAt" to Timestamp(Date(System.currentTimeMillis() + 24 * 3600 * 1000))
        )
        try {
            db.collection("pulseLocations").document(pulseId).set(data).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e("Pulse", "🟥 pulseLocations ${pulseId.take(8)} : ${e.message}")
        }
    }

    /** Ajoute ou retire le like de l'utilisateur courant. */
    suspend fun toggleLike(pulseId: String) {
        // Returns silently when no user is signed in.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val ref = db.collection("pulses").document(pulseId)
        val snap = ref.get().await()
        // A missing or non-list "likes" field starts from an empty list.
        val likes = (snap.get("likes") as? List<*>)?.filterIsInstance<String>()?.toMutableList() ?: mutableListOf()
        // Flips membership. For example, ["a", "b"] with uid "b" becomes ["a"], and ["a"] with uid
        // "b" becomes ["a", "b"].
        if (likes.contains(uid)) likes.remove(uid) else likes.add(uid)
        ref.update("likes", likes).await()
    }

    /**
     * Appends a comment signed by the current user and returns silently when nobody is signed in.
     * The date comes from the device clock, not from the server.
     */
    suspend fun addComment(pulseId: String, text: String) {
        val auth = FirebaseAuth.getInstance().currentUser ?: return
        val uid = auth.uid ?: return
        val authorName = FirebaseAuth.getInstance().currentUser?.displayName ?: ""
        val ref = db.collection("pulses").document(pulseId)
        val comment = mapOf(
            "id" to UUID.randomUUID().toString(),
            "authorID" to uid,
            "authorName" to authorName,
            "text" to text,
            "date" to Timestamp.now()
        )
        // Unlike likes, the new entry is appended with arrayUnion, so concurrent comments are all
        // kept.
        ref.update("comments", FieldValue.arrayUnion(comment)).await()
    }

    /**
     * A null timestamp is formatted as an empty string.
     */
    fun formatDate(ts: Timestamp?): String = ts?.let { dateFmt.format(it.toDate()) } ?: ""
}
