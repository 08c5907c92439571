package fr.fendaro.togezer.model

import com.google.firebase.Timestamp
import java.util.UUID

data class TogezerEvent(

    val id: String = UUID.randomUUID().toString(),

    val title: String,

    val date: com.google.firebase.Timestamp,

    val dateIsTBD: Boolean = false,

    // Lieu
    val placeName: String = "",
    val placeAddress: String? = null,
    val placeLatitude: Double? = null,
    val placeLongitude: Double? = null,
    val googlePlaceId: String? = null,
    val origin: String? = null,

    val note: String = "",

    val participants: List<EventParticipant> = emptyList(),

    val organizerID: String,

    val organizerName: String,

    // UID Firebase de l'organisateur
    val organizerFirebaseUID: String? = null,

    /** UIDs Firebase des co-organisateurs */
    val coOrganizerUIDs: List<String> = emptyList(),

    val createdAt: com.google.firebase.Timestamp = com.google.firebase.Timestamp.now(),

    // Identifiant de l'événement dans le calendrier
    val calendarEventID: String? = null,

    // Sondage de date — actif si non vide
    val pollOptions: List<DateOption> = emptyList(),
    val pollIsOpen: Boolean = false,

    // Types
    val isHomeParty: Boolean = false,
    val isOutdoor: Boolean = false,     // extérieur
    val isSurprise: Boolean = false,
    val heroUID: String? = null,        // UID de la personne honorée
    val heroName: String? = null,

    val spotifyPlaylistUrl: String? = null,
    val playlistCustomUrl: String? = null,   // lien de playlist personnalisé

    val hostName: String? = null,
    val theme: String? = null,

    // Type d'événement — défaut AUTRE
    val eventType: EventType = EventType.AUTRE,

    // Fenêtre d'orchestration live
    val orchestratorStartAt: com.google.firebase.Timestamp? = null,
    val orchestratorEndAt: com.google.firebase.Timestamp? = null,

    @Deprecated("Utiliser isConfirmed / isOrchestrating")
    val isLaunched: Boolean = false,

    // Événement confirmé
    val isConfirmed: Boolean = false,

    // Orchestration en cours
    val isOrchestrating: Boolean = false,

    // Annulation
    val isCancelled: Boolean = false,
    val cancelReason: String? = null,

    // Blocs d'organisation activés
    val enabledBlocks: Set<String> = emptySet(),

    // URLs des photos
    val photoURLs: List<String> = emptyList()
) {
    // The poll counts as present whenever options exist, regardless of pollIsOpen.
    val isPoll: Boolean get() = pollOptions.isNotEmpty()

    /** La fenêtre d'orchestration est-elle ouverte (orchestration en cours, pas annulée, pas expirée) ? */
    val isOrchestratorWindowActive: Boolean
        get() {
            if (isCancelled || !isOrchestrating) return false
            // A window with no end time counts as closed, so an orchestrating event without
            // orchestratorEndAt never reports an active window.
            val end = orchestratorEndAt?.toDate() ?: return false
            // The end instant is inclusive; start time is not checked, so a window that has not
            // begun yet still counts as active once isOrchestrating is set.
            return System.currentTimeMillis() <= end.time
        }

    /** L'organisateur peut-il déclencher l'orchestration ? */
    fun isStartableBy(uid: String?): Boolean {
        // Only the organizer's Firebase UID may start; co-organizers in coOrganizerUIDs are
        // refused, and a null organizerFirebaseUID refuses everyone.
        if (uid == null || organizerFirebaseUID != uid) return false
        // Starting requires a confirmed, non-cancelled event that is not already orchestrating, so
        // a second start is refused.
        if (!isConfirmed || isCancelled || isOrchestrating) return false
        // Si la fenêtre saisie a déjà expiré, on ne peut plus la lancer
        val end = orchestratorEndAt?.toDate() ?: return true
        return System.currentTimeMillis() <= end.time
    }
}
