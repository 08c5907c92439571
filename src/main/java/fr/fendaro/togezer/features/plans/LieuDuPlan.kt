/*
 * Geocodes the plan's place before saving and writes the first match's coordinates into the draft.
 * With no match, the coordinates are left as they were.
 */
package fr.fendaro.togezer.features.plans

import android.content.Context
import fr.fendaro.togezer.data.spots.RechercheAdresse
import fr.fendaro.togezer.model.PlanDraft

/**
 * Situe le lieu du plan (son adresse, à défaut son nom) par le géocodeur du téléphone avant
 * l'enregistrement : le détail lit `placeLatitude`/`placeLongitude` pour « S'y rendre ». Un lieu
 * introuvable garde ce qui était là (rien, s'il vient d'être changé).
 */
internal suspend fun PlanDraft.situe(context: Context) {
    // Searches by the address first, else by the name.
    val lieu = (RechercheAdresse.chercher(context, placeAddress ?: placeName) as? RechercheAdresse.Issue.Trouve)?.suggestions?.firstOrNull() ?: return
    placeLatitude = lieu.latitude
    placeLongitude = lieu.longitude
}
