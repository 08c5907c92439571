package fr.fendaro.togezer.features.invite

import android.content.Context
import android.util.Log
import fr.fendaro.togezer.data.potes.AndroidContact
import fr.fendaro.togezer.data.potes.ContactsRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lecteur du carnet de contacts Android.
 *
 * Regroupe la lecture via [ContactsRepository], le filtrage des contacts exploitables
 * (nom non vide + au moins un numéro ou un e-mail) et le tri, exécutés sur
 * Dispatchers.Default.
 *
 * Le résultat est mis en cache en mémoire pour [DUREE_CACHE_MS].
 */
object CarnetTelephone {

    /** Durée pendant laquelle le carnet déjà lu reste réutilisé tel quel. */
    private const val DUREE_CACHE_MS = 5 * 60 * 1000L

    /** Dernier carnet lu, trié, avec l'horodatage de la lecture. */
    @Volatile
    private var cache: Pair<List<AndroidContact>, Long>? = null

    /**
     * Carnet trié par nom (insensible à la casse), contacts exploitables uniquement.
     * Réutilise la lecture en cache tant qu'elle a moins de [DUREE_CACHE_MS], sauf si
     * [forcer] est vrai.
     */
    suspend fun lire(
        ctx: Context,
        forcer: Boolean = false
    ): List<AndroidContact> {
        // A result is reused while it is under 300,000 ms old (5 × 60 × 1000). Two concurrent
        // calls that both miss each read the address book, and the last one to finish is cached.
        cache?.let { (contacts, horodatage) ->
            if (!forcer && System.currentTimeMillis() - horodatage < DUREE_CACHE_MS) {
                return contacts
            }
        }
        val bruts = try {
            ContactsRepository().loadContacts(ctx.applicationContext)
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled coroutine stops here instead of being logged and
            // treated as an empty address book.
            throw e
        } catch (e: Exception) {
            Log.e("Selecteur", "🟥 lecture du carnet : ${e.message}")
            // A failed read gives an empty list, and that empty list is cached like a real result
            // until it expires or a forced read runs.
            emptyList()
        }
        // Filtering and sorting run on Dispatchers.Default, so a large address book is not
        // processed on the caller's thread.
        val exploitables = withContext(Dispatchers.Default) {
            bruts
                .filter { it.fullName.isNotBlank() && (it.phones.isNotEmpty() || it.emails.isNotEmpty()) }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.fullName })
        }
        cache = exploitables to System.currentTimeMillis()
        return exploitables
    }
}
