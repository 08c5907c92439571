package fr.fendaro.togezer.auth

import com.google.firebase.auth.FirebaseUser

internal class CreateAccountProfileSync(
    private val user: FirebaseUser,
    private val firstName: String,
    private val lastName: String,
) {
    /** Suspend : synchronise le profil de l'utilisateur avec son prénom et son nom. */
    suspend fun run() {
        // Unlike the sign-in syncs, this passes the names typed at account creation.
        UserProfileManager.syncProfile(user, firstName = firstName, lastName = lastName)
    }
}
