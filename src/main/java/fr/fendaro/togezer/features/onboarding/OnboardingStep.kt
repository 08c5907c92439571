package fr.fendaro.togezer.features.onboarding

/**
 * Étape d'on-boarding.
 *
 * @property id Identifiant unique stable (utilisé pour la persistance).
 * @property emoji Emoji affiché à gauche.
 * @property title Libellé principal.
 * @property subtitle Sous-libellé.
 * @property points Étoiles XP gagnées à la complétion.
 */
data class OnboardingStep(
    val id: String,
    val emoji: String,
    val title: String,
    val subtitle: String,
    val points: Int
)
