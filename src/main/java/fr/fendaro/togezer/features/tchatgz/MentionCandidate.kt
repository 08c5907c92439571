package fr.fendaro.togezer.features.tchatgz

/**
 * Un candidat au tag de mention (@) : uid, nom affiché et photo (optionnelle).
 */
data class MentionCandidate(
    val uid: String,
    val displayName: String,
    val photoURL: String? = null,
)
