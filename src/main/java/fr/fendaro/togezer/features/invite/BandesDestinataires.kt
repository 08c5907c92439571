package fr.fendaro.togezer.features.invite

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.user.NomAffiche
import fr.fendaro.togezer.data.user.ProfilsPublics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Les bandes de l'utilisateur (collection « groups ») comme destinataires.
 */
object BandesDestinataires {

    /** Une bande du compte, telle que la montre le sélecteur. */
    data class Bande(
        val id: String,
        val nom: String,
        val emoji: String,
        val membres: List<String>,
    )

    private const val TAG = "Selecteur"

    /** Lit une bande sous le schéma du sélecteur (nom requis). */
    private fun bande(id: String, data: Map<String, Any?>?): Bande? {
        // A blank or non-string name rejects the whole group, so lireBandes skips it and lire
        // returns null.
        val nom = (data?.get("name") as? String)?.takeIf { it.isNotBlank() } ?: return null
        return Bande(
            id = id,
            nom = nom,
            emoji = (data?.get("emoji") as? String)?.takeIf { it.isNotBlank() } ?: "👥",
            membres = (data?.get("memberUIDs") as? List<*>)
                .orEmpty()
                .filterIsInstance<String>()
                .filter { it.isNotBlank() },
        )
    }

    /**
     * Une bande par id. null si elle n'existe plus, si elle n'a pas de nom
     * ou si la lecture échoue.
     */
    suspend fun lire(id: String): Bande? = try {
        val snapshot = FirebaseFirestore.getInstance().collection("groups")
            .document(id).get().await()
        bande(snapshot.id, snapshot.data)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation stops the caller instead of being logged and
        // turned into null like a read failure.
        throw e
    } catch (e: Exception) {
        // Only the first eight characters of the id are logged.
        Log.e(TAG, "🟥 lecture de la bande ${id.take(8)} : ${e.message}")
        null
    }

    /**
     * Les bandes dont l'utilisateur est membre (whereArrayContains sur
     * memberUIDs), triées par nom sans tenir compte de la casse. Une lecture
     * refusée donne une liste vide.
     */
    suspend fun lireBandes(uid: String): List<Bande> = try {
        val snapshot = FirebaseFirestore.getInstance().collection("groups")
            .whereArrayContains("memberUIDs", uid).get().await()
        // Groups rejected by bande() are left out before sorting, so the list can be shorter than
        // the query result.
        snapshot.documents
            .mapNotNull { doc -> bande(doc.id, doc.data) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.nom })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "🟥 lecture des bandes : ${e.message}")
        emptyList()
    }

    /** Les membres d'une bande à présélectionner. */
    data class Peuplement(val bande: Bande, val preSelection: List<Destinataire>)

    /** Relit la bande [id] et en donne les membres, sans [moi] ; une bande illisible lève une erreur. */
    suspend fun peuplerDepuisBande(id: String, moi: String?): Peuplement {
        val bande = lire(id) ?: throw IllegalStateException("bande ${id.take(8)} illisible")
        return Peuplement(bande, membres(bande, moi.orEmpty()))
    }

    /**
     * Les membres d'une bande, sans l'utilisateur et sans doublons, avec le
     * nom et la photo de leur profil public. Les uid sans profil public sont
     * gardés et signalés au journal.
     */
    suspend fun membres(bande: Bande, moi: String): List<Destinataire> {
        // The user is dropped before distinct(), so a duplicate or self entry in memberUIDs yields
        // at most one recipient per other member, in first-seen order.
        val uids = bande.membres.filter { it != moi }.distinct()
        val profils = ProfilsPublics.charger(uids)
        return uids.map { uid ->
            val profil = profils[uid]
            // A missing profile does not drop the member: the recipient is still built with the
            // uid and a null photo.
            if (profil == null) Log.w(TAG, "🟨 compte ${uid.take(6)} de ${bande.nom} sans profil public")
            Destinataire(
                "uid:$uid",
                NomAffiche.`public`(profil),
                uid,
                (profil?.get("photoURL") as? String)?.takeIf { it.isNotBlank() },
            )
        }
    }
}
