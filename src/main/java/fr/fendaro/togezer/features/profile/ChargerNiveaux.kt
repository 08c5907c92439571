package fr.fendaro.togezer.features.profile

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.features.freemium.NiveauServeur
import fr.fendaro.togezer.features.freemium.Niveaux

// Charge les niveaux depuis le serveur et les publie dans l'état du profil.
internal suspend fun chargerNiveaux(niveaux: MutableState<List<NiveauServeur>>) {
    // Replaces the whole list at once with whatever Niveaux.charger returns.
    niveaux.value = Niveaux.charger()
}
