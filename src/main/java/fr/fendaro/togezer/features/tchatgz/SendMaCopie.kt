/*
 * Passes id and the chosen strings to ConversationsApi.maCopie, always with SortDeMaCopie.CHOIX.
 */
package fr.fendaro.togezer.features.tchatgz

import fr.fendaro.togezer.data.tchatgz.ConversationsApi
import fr.fendaro.togezer.data.tchatgz.SortDeMaCopie

internal suspend fun sendMaCopie(id: String, choisis: List<String>) {
  ConversationsApi.maCopie(
    id,
    SortDeMaCopie.CHOIX,
    choisis,
  )
}
