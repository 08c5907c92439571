package fr.fendaro.togezer.ui.components

/** Une action proposée sur une carte (libellé + callback). */
data class ActionCarte(val libelle: String, val action: () -> Unit)
