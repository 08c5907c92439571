package fr.fendaro.togezer.features.cdc

import android.net.Uri

/** Qui voit le coup de cœur ; createCdcFromDraft le traduit en visibilité Firestore. */
enum class CDCVisibility(val label: String) { Public("Tout le monde"), Bandes("Mes bandes"), Private("Moi seul") }

/** Le composeur ouvert : le simple (titre, texte, adresse, photo) ou l'avancé (humeur, tags, visibilité). */
enum class CDCSource { Simple, Avance }

/** Brouillon du composeur, publié par createCdcFromDraft. */
data class CDCDraft(
    val title: String,
    val description: String = "",
    val tags: List<String> = emptyList(),
    val address: String = "",
    val visibility: CDCVisibility = CDCVisibility.Public,
    val mood: CDCMood? = null,
    val photo: Uri? = null,
)
