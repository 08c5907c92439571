package fr.fendaro.togezer.auth

import android.util.Log

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import fr.fendaro.togezer.data.user.NomAffiche
import fr.fendaro.togezer.i18n.DeclarationLangue

import java.util.concurrent.CancellationException

import kotlinx.coroutines.tasks.await

object UserProfileManager {

    private val db = Firebase.firestore

    suspend fun syncProfile(
        user: FirebaseUser,
        firstName: String = "",
        lastName: String = ""
    ) {
        try {
            // Contourne le cache local pour lire l'état réel du doc sur le serveur.
            // On ne se base PAS sur l'existence du document, mais sur son contenu (champ email rempli).
            val ref = db.collection("users").document(user.uid)
            val snapshot = ref.get(Source.SERVER).await()

            val emailRempli = !snapshot.getString("email").isNullOrBlank() ||
                (user.email.isNullOrBlank() && !snapshot.getString("uid").isNullOrBlank())

            // A document that exists but has a blank or missing email counts as empty and is
            // rebuilt in full, so a half-written profile is repaired rather than kept. For an
            // account without email, a stored uid marks the profile as already built.
            if (emailRempli) {
                // Profil minimal déjà sain — on rafraîchit juste updatedAt
                ref.set(mapOf("updatedAt" to Timestamp.now()), SetOptions.merge()).await()
                Log.d("UserProfile", "✅ Profil mis à jour pour ${user.uid}")
            } else {
                // Profil vide — construction complète
                val displayName = (user.displayName ?: "").ifBlank {
                    listOf(firstName, lastName)
                        .filter { it.isNotBlank() }
                        .joinToString(" ")
                }

                // With no names at all, displayName is "" and split gives [""], so computedFirst
                // is "" and computedLast is "".
                val parts = displayName.split(" ")
                // Explicit arguments win over the split name: "Ana Maria Lopez" with no arguments
                // gives first "Ana", last "Maria Lopez".
                val computedFirst = if (firstName.isNotBlank()) firstName
                    else parts.firstOrNull() ?: ""
                val computedLast = if (lastName.isNotBlank()) lastName
                    else parts.drop(1).joinToString(" ")

                // Nom d'affichage : on ne l'écrit que s'il est fourni — clé absente sinon.
                val champNomAffiche = NomAffiche.displayNameAEcrire(computedFirst, computedLast)

                // Points and xp are read back from the server snapshot so a rebuild keeps any
                // values already stored instead of resetting them to zero.
                val profil = hashMapOf<String, Any>(
                    "uid" to user.uid,
                    "email" to (user.email ?: ""),
                    "firstName" to computedFirst,
                    "lastName" to computedLast,
                    "photoURL" to (user.photoUrl?.toString() ?: ""),
                    "points" to (snapshot.getLong("points") ?: 0L),
                    "xp" to (snapshot.getLong("xp") ?: 0L),
                    "status" to "approved",
                    "provider" to (user.providerData.firstOrNull()?.providerId ?: "email"),
                    "platform" to "android",
                    // Identité langue : langue de l'UI vs langue système du téléphone (voir DeclarationLangue)
                    "language" to DeclarationLangue.langueAffichee(),
                    "languageSysteme" to DeclarationLangue.langueSysteme(),
                    "createdAt" to Timestamp.now(),
                    "updatedAt" to Timestamp.now()
                )
                // Le nom d'affichage voyage en même temps que les autres champs identité.
                if (champNomAffiche != null) {
                    profil["displayName"] = champNomAffiche
                }

                // Merge keeps fields this map does not carry, so an existing displayName survives
                // when champNomAffiche is null.
                ref.set(profil, SetOptions.merge()).await()
                Log.d("UserProfile", "✅ Profil créé pour ${user.uid}")
            }
        } catch (e: CancellationException) {
            // IMPORTANT : ne jamais avaler une annulation de coroutine — re-lancer
            throw e
        } catch (e: Exception) {
            // Any other failure is logged and dropped; the caller gets no signal that the sync
            // failed.
            Log.e("UserProfile", "❌ Erreur sync profil: ${e.message}")
        }
    }

    // Récupérer un profil
    suspend fun getProfile(uid: String): Map<String, Any>? {
        return try {
            val doc = db.collection("users").document(uid).get().await()
            // Both a missing document and a failed read give null, so callers cannot tell them
            // apart.
            if (doc.exists()) doc.data else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
