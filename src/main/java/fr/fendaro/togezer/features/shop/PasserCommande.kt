/*
 * Submits an order via commander, stores its result, and on success clears enCommande and reloads
 * shop data into the passed states.
 */
package fr.fendaro.togezer.features.shop

import androidx.compose.runtime.MutableState

private suspend fun passerCommande(
    article: Article,
    requestId: String,
    parPoste: Boolean,
    adresse: Map<String, String>,
    resultat: MutableState<Pair<Boolean, Int>?>,
    enCommande: MutableState<Pair<Article, String>?>,
    ouverte: MutableState<Boolean>,
    anglais: Boolean,
    articles: MutableState<List<Article>>,
    commandes: MutableState<List<Commande>>,
    loading: MutableState<Boolean>,
) {
    val r = commander(article, requestId, parPoste, adresse)
    resultat.value = r
    // Success is r.first alone; charger receives setter lambdas, so it fills the caller's states,
    // with anglais passed through.
    if (r.first) { enCommande.value = null; charger({ ouverte.value = it }, { articles.value = it }, { commandes.value = it }, { loading.value = it }, anglais) }
}
