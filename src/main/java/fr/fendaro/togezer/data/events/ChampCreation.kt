package fr.fendaro.togezer.data.events

/**
 * Les trois champs d'une création d'évènement.
 */
enum class ChampCreation { TITRE, LIEU, DATE }
