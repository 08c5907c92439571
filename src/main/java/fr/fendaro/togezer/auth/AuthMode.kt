/*
 * Closed set of two singleton modes: login and onboarding.
 */
package fr.fendaro.togezer.auth

sealed class AuthMode {
    object Login : AuthMode()
    object Onboarding : AuthMode()
}
