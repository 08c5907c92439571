/*
 * Holds the display data for one contact. The last three fields default to null when they are not
 * supplied.
 */
package fr.fendaro.togezer.features.potes

import androidx.compose.ui.graphics.Color
import fr.fendaro.togezer.data.trouvable.Macarons

/**
 * Being a data class, contacts with equal fields compare equal and can be copied with changes.
 */
data class ContactUI(
    val id: String,
    val firstName: String,
    val lastName: String,
    val status: String?,
    val isOnTogezer: Boolean,
    val avatarColor: List<Color>,
    val uid: String? = null,
    val nomTogezer: String? = null,
    val macarons: Macarons? = null
)
