package fr.fendaro.togezer.auth

import com.google.firebase.auth.FirebaseUser

/**
 * Syncs with no name arguments; only account creation supplies names.
 */
internal class LinkedInSignInProfileSync(
    private val user: FirebaseUser,
) {
    /** Suspend : synchronise le profil de l'utilisateur. */
    suspend fun run() {
        UserProfileManager.syncProfile(user)
    }
}
