/*
 * Reads and writes "coup de coeur" posts in the Firestore collection cdcs, and stores their photos
 * in Firebase Storage. feedFlow turns a snapshot listener into a Flow of the 30 newest posts,
 * either public ones or those whose audienceUIDs contain a given user, and maps each document
 * field by field with defaults. createCDC checks a creation quota, works out the audience, uploads
 * any photo and writes the document, then records points and quota use. toggleLike, addRating and
 * addComment each read the whole document, change one array in memory and write that array back.
 * These four methods act as the user signed in to FirebaseAuth and stop quietly when there is
 * none.
 */
package fr.fendaro.togezer.features.cdc

import android.net.Uri
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import fr.fendaro.togezer.features.freemium.PointsService
import fr.fendaro.togezer.features.freemium.UsageQuotaManager
import fr.fendaro.togezer.model.cdc.audienceCdc
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

// MARK: – CDCService.kt
// CRUD sur les documents cdcs dans Firestore

object CDCService {

    private val db = FirebaseFirestore.getInstance()

    // ── Feed en temps réel (visibility == everyone ; ceux dont je suis lecteur avec audienceUID) ──
    fun feedFlow(audienceUID: String? = null): Flow<List<CoupDeCoeur>> = callbackFlow {
        // With no audienceUID the query takes posts whose visibility is "everyone". With one, it
        // takes posts listing that UID in audienceUIDs and does not check visibility at all. Both
        // queries sort newest first and stop at 30 documents.
        val ref = (if (audienceUID == null) db.collection("cdcs").whereEqualTo("visibility", "everyone")
            else db.collection("cdcs").whereArrayContains("audienceUIDs", audienceUID))
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(30)

        // Each snapshot sends a complete new list. On a listener error the collector gets an empty
        // list instead of an exception, so a failure looks the same as an empty feed.
        val registration = ref.addSnapshotListener { snap, err ->
            if (err != null) { trySend(emptyList()); return@addSnapshotListener }
            val cdcs = snap?.documents?.mapNotNull { doc ->
                try {
                    // Missing comments or ratings arrays become empty lists, so a post without
                    // them is still shown.
                    val comments = (doc.get("comments") as? List<Map<String, Any>>) ?: emptyList()
                    val ratings  = (doc.get("ratings")  as? List<Map<String, Any>>) ?: emptyList()
                    // Any exception while building one post drops only that post, through
                    // mapNotNull. Missing fields take defaults: a post with no coordinates lands
                    // at 0.0, 0.0, and authorUID falls back to authorID. A comment without an id
                    // gets a new random UUID on every snapshot.
                    CoupDeCoeur(
                        id          = doc.id,
                        title       = doc.getString("title") ?: "",
                        description = doc.getString("description") ?: "",
                        price       = doc.getDouble("price"),
                        address     = doc.getString("address") ?: "",
                        latitude    = doc.getDouble("latitude") ?: 0.0,
                        longitude   = doc.getDouble("longitude") ?: 0.0,
                        authorUID   = doc.getString("authorUID") ?: doc.getString("authorID") ?: "",
                        authorName  = doc.getString("authorName") ?: "",
                        visibility  = doc.getString("visibility") ?: "everyone",
                        tags        = (doc.get("tags") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                        photoURL    = doc.getString("photoURL"),
                        likes       = (doc.get("likes") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                        comments    = comments.map { c ->
                            CDCComment(
                                id         = c["id"] as? String ?: UUID.randomUUID().toString(),
                                authorName = c["authorName"] as? String ?: "",
                                text       = c["text"] as? String ?: "",
                                date       = c["date"] as? Timestamp
                            )
                        },
                        ratings     = ratings.map { r ->
                            CDCRating(
                                authorID = r["authorID"] as? String ?: "",
                                value    = (r["value"] as? Number)?.toInt() ?: 0
                            )
                        },
                        createdAt   = doc.getTimestamp("createdAt")
                    )
                } catch (e: Exception) { null }
            } ?: emptyList()
            trySend(cdcs)
        }
        // Cancelling the collector removes the Firestore listener, so no snapshots arrive after
        // collection stops.
        awaitClose { registration.remove() }
    }

    // ── Créer un CdC ──────────────────────────────────────────────────────────
    suspend fun createCDC(
        title: String,
        description: String,
        tags: List<String>,
        address: String,
        lat: Double,
        lng: Double,
        visibility: String,
        photo: Uri? = null
    ): Boolean {
        // The quota is checked before sign-in, and false is returned with nothing written. Quota
        // use is recorded only at the very end, after the document is stored.
        if (!UsageQuotaManager.canCreateCDC(UsageQuotaManager.estPremium())) {
            Log.d("CDC", "🟫 quota de creation atteint"); return false
        }
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return false
        val uid = currentUser.uid ?: return false
        // When there is no display name an empty string is stored, whereas addComment falls back
        // to "Anonyme".
        val name = FirebaseAuth.getInstance().currentUser?.displayName ?: ""
        val cdcId = UUID.randomUUID().toString()

        // For "bandes" visibility this collects every member of every group the author belongs to.
        // The list is not deduplicated: groups [u, a] and [u, b] give [u, a, u, b], author
        // included.
        val bandMembers = if (visibility == "bandes") {
            db.collection("groups")
                .whereArrayContains("memberUIDs", uid)
                .get().await().documents
                .flatMap { (it.get("memberUIDs") as? List<*>)?.filterIsInstance<String>() ?: emptyList() }
        } else emptyList()

        // If audienceCdc returns null, creation ends with false before any upload or write.
        val audienceUIDs = audienceCdc(visibility, uid, bandMembers) ?: return false

        // The photo goes up before the document is written, under cdcs/{author}/.
        val photoURL = photo?.let { uri ->
            val ref = FirebaseStorage.getInstance().reference.child("cdcs/$uid/$cdcId.jpg")
            // The upload must finish before the download URL can be requested. A failed await
            // throws out of createCDC, so no document is written and no quota is used.
            ref.putFile(uri).await()
            ref.downloadUrl.await().toString()
        }

        // The UID is stored under both authorUID and authorID, the two keys feedFlow reads.
        // createdAt comes from Timestamp.now(), and feedFlow orders by it.
        val data = hashMapOf<String, Any>(
            "title"        to title,
            "description"  to description,
            "tags"         to tags,
            "address"      to address,
            "latitude"     to lat,
            "longitude"    to lng,
            "authorUID"    to uid,
            "authorID"     to uid,
            "authorName"   to name,
            "visibility"   to visibility,
            "audienceUIDs" to audienceUIDs,
            "currency"     to "EUR",
            "likes"        to listOf<String>(),
            "comments"     to listOf<Map<String, Any>>(),
            "ratings"      to listOf<Map<String, Any>>(),
            "createdAt"    to Timestamp.now()
        )
        if (photoURL != null) data["photoURL"] = photoURL
        // The same random UUID names both the document and the photo file.
        db.collection("cdcs").document(cdcId).set(data).await()
        // Points and quota use are recorded only once the write above has succeeded.
        PointsService.declarer(PointsService.Action.CDC_CREATE, cdcId)
        UsageQuotaManager.consommer(UsageQuotaManager.Quota.CDC_CREATE)
        Log.d("CDC", "🟩 CdC créé: $cdcId"); return true
    }

    // ── Toggle like ───────────────────────────────────────────────────────────
    suspend fun toggleLike(cdcId: String) {
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        val uid = currentUser.uid ?: return
        val ref = db.collection("cdcs").document(cdcId)
        val doc = ref.get().await()
        val likes = (doc.get("likes") as? List<*>)?.filterIsInstance<String>()?.toMutableList() ?: mutableListOf()
        // Adding the uid when it is absent and removing it when present makes each call flip the
        // user's like. The whole array is then written back.
        if (likes.contains(uid)) likes.remove(uid) else likes.add(uid)
        ref.update("likes", likes).await()
    }

    // ── Rating ────────────────────────────────────────────────────────────────
    suspend fun addRating(cdcId: String, value: Int) {
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        val uid = currentUser.uid ?: return
        val ref = db.collection("cdcs").document(cdcId)
        val doc = ref.get().await()
        val ratings = (doc.get("ratings") as? List<Map<String, Any>>)?.toMutableList() ?: mutableListOf()
        // Remplace le rating de cet utilisateur s'il existe déjà
        ratings.removeAll { it["authorID"] == uid }
        // The stored value is clamped, so 7 becomes 5 and 0 becomes 1. The log below still prints
        // the value as it was passed in.
        ratings.add(mapOf("authorID" to uid, "value" to value.coerceIn(1, 5)))
        ref.update("ratings", ratings).await()
        Log.d("CDC", "🟩 Rating $value ajoute par $uid sur $cdcId")
    }

    // ── Comment ───────────────────────────────────────────────────────────────
    suspend fun addComment(cdcId: String, text: String) {
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        val uid = currentUser.uid ?: return
        val name = FirebaseAuth.getInstance().currentUser?.displayName ?: "Anonyme"
        val ref = db.collection("cdcs").document(cdcId)
        val doc = ref.get().await()
        // The new comment is appended to the end of the array. It also carries authorUID, which
        // feedFlow does not read back.
        val comments = (doc.get("comments") as? List<Map<String, Any>>)?.toMutableList() ?: mutableListOf()
        comments.add(mapOf(
            "id"         to UUID.randomUUID().toString(),
            "authorName" to name,
            "authorUID"  to uid,
            "text"       to text,
            "date"       to Timestamp.now()
        ))
        ref.update("comments", comments).await()
        Log.d("CDC", "🟩 Comment ajoute par $uid sur $cdcId")
    }

    // ── Helper ────────────────────────────────────────────────────────────────
    private val dateFmt = SimpleDateFormat("d MMM yyyy", Locale.FRANCE)
    /**
     * A null timestamp gives an empty string. Otherwise the result is the day, abbreviated month
     * and year in French.
     */
    fun formatDate(ts: Timestamp?) = ts?.let { dateFmt.format(it.toDate()) } ?: ""
}
