package fr.fendaro.togezer.data.user

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.data.trouvable.Trouvable
import fr.fendaro.togezer.features.freemium.PointsService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class UserRepository {

    private val db = FirebaseFirestore.getInstance()

    /**
     * Enregistre l'identité déclarée :
     *
     *   1. le profil dans Firestore (`users`), puis la projection publique
     *      via [ProfilsPublics] ;
     *   2. le nom du compte Firebase Auth, s'il diffère. Un échec ici est
     *      seulement journalisé : il ne fait pas échouer l'enregistrement.
     *
     * Le téléphone est déclaré à part, après le profil : son échec est remonté
     * séparément dans [EnregistrementIdentite] et n'annule pas le profil.
     *
     * @param phoneAvant le téléphone tel qu'il était avant la saisie, ou
     *   `null` si on l'ignore — auquel cas il est (re)déclaré.
     *   Quand on le connaît et qu'il n'a pas été touché, on évite une écriture
     *   qui ne ferait que réécrire la même valeur.
     */
    suspend fun saveIdentity(
        uid: String,
        firstName: String,
        lastName: String,
        phone: String,
        phoneAvant: String? = null
    ): EnregistrementIdentite {
        // Stays false on any non-cancellation failure in the profile block.
        var profilOk = false
        try {
            val displayName = NomAffiche.displayNameAEcrire(firstName, lastName)
            val data = mutableMapOf<String, Any>(
                "firstName" to firstName.trim(),
                "lastName" to lastName.trim()
            )
            // sans nom à écrire, on ne touche pas au displayName en place
            if (displayName != null) data["displayName"] = displayName

            // update() rather than set(): only the listed fields change, and a missing user
            // document makes this throw, leaving profilOk false while the phone step still runs.
            db.collection("users").document(uid).update(data).await()

            // projection publique du profil
            ProfilsPublics.demanderProjection("profil enregistre")

            // le nom du compte Firebase suit celui du profil
            if (displayName != null) {
                val compte = FirebaseAuth.getInstance().currentUser
                // The account name is changed only for the signed-in user whose uid matches and
                // only when it actually differs, so saving another uid never renames the current
                // account.
                if (compte != null && compte.uid == uid && compte.displayName != displayName) {
                    runCatching {
                        compte.updateProfile(
                            UserProfileChangeRequest.Builder().setDisplayName(displayName).build()
                        ).await()
                    }.onFailure { e ->
                        Log.e("UserRepo", "🟥 nom du compte Firebase : ${e.message}")
                    }
                }
            }

            Log.d("UserRepo", "🟩 Profil enregistre : ${displayName ?: "(sans nom)"}")
            // points pour un profil complet (prénom et nom)
            if (firstName.isNotBlank() && lastName.isNotBlank()) {
                PointsService.declarer(PointsService.Action.PROFILE_COMPLETE)
            }
            // Reached only once the Firestore write succeeded. An account-name failure above is
            // swallowed by runCatching and does not block this.
            profilOk = true
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch so a cancelled caller stops here
            // instead of being logged as a failed save and carrying on to the phone write.
            throw e
        } catch (e: Exception) {
            Log.e("UserRepo", "🟥 Echec enregistrement profil : ${e.message}")
        }

        // Le téléphone, s'il a changé : écriture distincte, dont l'échec est
        // remonté à part sans annuler l'enregistrement du profil.
        if (phoneAvant != null && phone.trim() == phoneAvant.trim()) return EnregistrementIdentite(profilOk)
        val tel = Trouvable.declarerTelephone(phone.trim())
        return EnregistrementIdentite(identiteOk = profilOk, refusTelephone = tel.exceptionOrNull())
    }

    fun profileFlow(uid: String): Flow<UserProfile?> = callbackFlow {
        val registration = db.collection("users").document(uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e("UserRepo", "🟥 Erreur profil: ${error.message}")
                    // A listener error is surfaced as null, the same value collectors get for a
                    // missing document.
                    trySend(null)
                    return@addSnapshotListener
                }
                if (snapshot != null && snapshot.exists()) {
                    val profile = UserProfile(
                        uid = snapshot.getString("uid") ?: uid,
                        email = snapshot.getString("email") ?: "",
                        firstName = snapshot.getString("firstName") ?: "",
                        lastName = snapshot.getString("lastName") ?: "",
                        displayName = snapshot.getString("displayName") ?: "",
                        phone = snapshot.getString("phone") ?: "",
                        phoneE164 = snapshot.getString("phoneE164") ?: "",
                        phoneVerified = snapshot.getBoolean("phoneVerified") ?: false,
                        phoneVerifiedE164 = snapshot.getString("phoneVerifiedE164") ?: "",
                        emailVerified = snapshot.getBoolean("emailVerified") ?: false,
                        emails = (snapshot.get("emails") as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
                        photoURL = snapshot.getString("avatarURL") ?: snapshot.getString("photoURL") ?: "",
                        isPremium = snapshot.getBoolean("isPremium") ?: false,
                        isGuest = snapshot.getBoolean("isGuest") ?: false,
                        accountTier = snapshot.getString("accountTier") ?: "standard",
                        status = snapshot.getString("status") ?: "approved",
                        language = snapshot.getString("language") ?: "fr"
                    )
                    trySend(profile)
                    Log.d("UserRepo", "🟩 Profil chargé: ${profile.fullName}")
                } else {
                    trySend(null)
                }
            }
        // The snapshot listener lives until the collector cancels, then it is removed here.
        awaitClose { registration.remove() }
    }

    fun pointsFlow(uid: String): Flow<UserPoints> = callbackFlow {
        val registration = db.collection("points").document(uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e("UserRepo", "🟥 Erreur points: ${error.message}")
                    // Errors and missing documents both emit default points, so the flow never
                    // emits null.
                    trySend(UserPoints())
                    return@addSnapshotListener
                }
                if (snapshot != null && snapshot.exists()) {
                    val points = UserPoints(
                        totalPoints = (snapshot.getLong("total") ?: 0).toInt(),
                        gagne = (snapshot.getLong("gagne") ?: 0).toInt(),
                        niveau = (snapshot.getLong("niveau") ?: 1).toInt()
                    )
                    trySend(points)
                    Log.d("UserRepo", "🟩 Points: ${points.totalPoints}, niveau ${points.niveau}")
                } else {
                    trySend(UserPoints())
                }
            }
        // Same lifecycle as the profile listener: removed when collection stops.
        awaitClose { registration.remove() }
    }
}
