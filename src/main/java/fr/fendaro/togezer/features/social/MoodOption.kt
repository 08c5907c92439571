package fr.fendaro.togezer.features.social

import androidx.compose.ui.graphics.Color

/** Humeur proposée dans l'aura de bande : identifiant stocké, emoji, libellé, couleur et son code hex. */
data class MoodOption(val id: String, val emoji: String, val label: String, val color: Color, val hex: String)

/** Humeur d'un membre lue dans `walls/{bandId}/auras`. */
data class MemberMood(val uid: String, val name: String, val moodId: String, val emoji: String)
