package fr.fendaro.togezer.model

import java.util.Date
import java.util.UUID

/**
 * Plan en cours de création.
 */
data class PlanDraft(
    // Identité du brouillon
    val id: String = UUID.randomUUID().toString(),

    // Schéma sélectionné, "autre" par défaut
    var schemaID: String = "autre",

    // Champs libres
    var title: String = "",
    var summary: String? = null,
    var note: String = "",

    // Trajet
    var origin: String? = null,
    var destination: String? = null,

    // Lieu
    var placeName: String = "",
    var placeAddress: String? = null,
    var placeLatitude: Double? = null,
    var placeLongitude: Double? = null,
    var googlePlaceId: String? = null,

    // Date
    var date: Date = Date(),
    var endDate: Date? = null,
    var dateIsTBD: Boolean = false,

    // Lifecycle propositions
    @Deprecated("Utiliser isConfirmed / isOrchestrating")
    var isLaunched: Boolean = false,        // legacy compat
    var isConfirmed: Boolean = false,       // true = RDV acté, false = juste une idée
    var isOrchestrating: Boolean = false,   // true = récolte des créneaux en cours
    var isCancelled: Boolean = false,
    var cancelReason: String? = null,

    // Organisateur
    var organizerID: String = UUID.randomUUID().toString(),
    var organizerName: String = "",
    var organizerFirebaseUID: String? = null,   // UID Firebase
    var coOrganizerUIDs: List<String> = emptyList(),

    // Bande
    var bandeID: String? = null,

    // UX
    var participants: List<EventParticipant> = emptyList(),
    var photoURLs: List<String> = emptyList(),

    // ── Maison ──
    // - isHomeParty = true → mode maison.
    var isHomeParty: Boolean = false,
    var isOutdoor: Boolean = false,
    var theme: String? = null,
    var hostName: String? = null,

    // ── Blocs modulaires ──────
    var contributionCategories: List<String> = emptyList(),  // catégories d'apports
    var blocs: List<PlanBlocInstance> = emptyList(),
    var dismissedBlocs: Set<String> = emptySet(),       // blocs dismissés

    // Mode édition — non-null = on édite un event existant.
    var editingEventID: String? = null
) {

    // Blocs are matched by id only; with duplicate ids, bloc() returns the first and
    // updateBlocValue changes all of them.
    fun hasBloc(id: String): Boolean = blocs.any { it.id == id }
    // Returns null when the bloc has not been added, never a default instance.
    fun bloc(id: String): PlanBlocInstance? = blocs.firstOrNull { it.id == id }

    /** Retourne une copie du draft avec le bloc ajouté ou retiré */
    fun toggleBloc(id: String): PlanDraft = if (hasBloc(id)) {
        // Removing a bloc records its id in dismissedBlocs, so the draft remembers the user
        // explicitly dropped it; every id is removed, even duplicates.
        copy(blocs = blocs.filter { it.id != id }, dismissedBlocs = dismissedBlocs + id)
    } else {
        // Re-adding starts from a fresh PlanBlocInstance, so values typed before removal are not
        // restored, and the id leaves dismissedBlocs again.
        copy(blocs = blocs + PlanBlocInstance(id = id), dismissedBlocs = dismissedBlocs - id)
    }

    /** Retourne une copie du draft avec la valeur d'un champ de bloc mise à jour */
    fun updateBlocValue(blocId: String, key: String, value: String): PlanDraft =
        copy(blocs = blocs.map { bloc ->
            if (bloc.id == blocId) bloc.copy(values = bloc.values + (key to value)) else bloc
        })

    /** Blocs ajoutés dans l'ordre d'affichage canonique */
    fun getOrderedBlocs(): List<PlanBlocInstance> =
        blocs.sortedBy { PlanBlocCatalogue.find(it.id)?.displayOrder ?: 999 }
}
