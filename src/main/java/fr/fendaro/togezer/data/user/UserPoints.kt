/*
 * Holds a user's point counts; when not given, niveau starts at 1 and the others at 0.
 */
package fr.fendaro.togezer.data.user

data class UserPoints(
    val totalPoints: Int = 0,
    val gagne: Int = 0,
    val niveau: Int = 1
)
