package fr.fendaro.togezer.auth

import com.google.firebase.auth.FirebaseUser

// Synchronise le profil de l'utilisateur après validation du code OTP.
suspend fun syncProfileAfterOtp(user: FirebaseUser) {
    // Profile sync runs only once the OTP code has been accepted and a user exists.
    UserProfileManager.syncProfile(user)
}
