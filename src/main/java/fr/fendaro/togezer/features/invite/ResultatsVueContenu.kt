package fr.fendaro.togezer.features.invite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Contenu d'une ligne de la liste des résultats. */
private fun resultatsVueContenu(items: List<ResultatInvitation>): @Composable LazyItemScope.(Int) -> Unit =
    { index -> LigneResultat(items[index]) }
