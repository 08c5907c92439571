package fr.fendaro.togezer.features.invite

import kotlinx.coroutines.flow.FlowCollector

/** Relance le calcul des ressemblances à chaque valeur émise. */
private class ReprisRessemblances(private val modele: SelecteurDestinatairesModele) : FlowCollector<Int> {
    /**
     * The emitted value itself is ignored; only the fact of an emission matters.
     */
    override suspend fun emit(value: Int) {
        modele.reprendreRessemblances()
    }
}
