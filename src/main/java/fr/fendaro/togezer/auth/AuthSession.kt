/*
 * Session states: loading, signed out, guest, or signed in with a Firebase user.
 */
package fr.fendaro.togezer.auth

import com.google.firebase.auth.FirebaseUser

sealed class AuthSession {
    object Loading : AuthSession()
    object Unauthenticated : AuthSession()
    object Guest : AuthSession()
    data class Authenticated(val user: FirebaseUser) : AuthSession()
}
