/*
 * Names what happens to my copy of a conversation, each case carrying the string the server uses
 * for it.
 */
package fr.fendaro.togezer.data.tchatgz

/** Sort de ma copie d'une conversation : tout effacer, ou retirer les messages choisis. */
enum class SortDeMaCopie(val valeurServeur: String) {
    EFFACER("effacer"),
    CHOIX("choix"),
}
