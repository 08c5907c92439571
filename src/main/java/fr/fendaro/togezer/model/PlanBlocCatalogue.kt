/*
 * Defines a fixed catalogue of plan block types as a singleton, each entry a PlanBlocType with an
 * id, an icon string, French and English labels, a display order and, for some, requiresEvent set
 * to true. The named entries are collected into one list sorted by display order, and lookups by
 * id go through that list, so a type is findable only once it is added there.
 */
package fr.fendaro.togezer.model

object PlanBlocCatalogue {
    /**
     * Declaration order does not drive display: destination (10) comes after `when` (5) and
     * location (8) once `all` is sorted.
     */
    val destination = PlanBlocType(id = "destination", icon = "place", labelFR = "Destination", labelEN = "Destination", displayOrder = 10)
    val accommodation = PlanBlocType(id = "accommodation", icon = "hotel", labelFR = "Hébergement", labelEN = "Accommodation", displayOrder = 20)
    val transport = PlanBlocType(id = "transport", icon = "directions_car", labelFR = "Transport", labelEN = "Transport", displayOrder = 30)
    /**
     * Backticks are needed because when is a Kotlin keyword; callers refer to it as
     * PlanBlocCatalogue.`when`, while its id string stays plain "when".
     */
    val `when` = PlanBlocType(id = "when", icon = "schedule", labelFR = "Quand", labelEN = "When", displayOrder = 5)
    val location = PlanBlocType(id = "location", icon = "location_on", labelFR = "Où", labelEN = "Location", displayOrder = 8)
    val guests = PlanBlocType(id = "guests", icon = "group", labelFR = "Invités", labelEN = "Guests", displayOrder = 40)
    /**
     * Entries that omit requiresEvent take the PlanBlocType default for that parameter.
     */
    val proposals = PlanBlocType(id = "proposals", icon = "person_add", labelFR = "Propositions d'invités", labelEN = "Invitee proposals", displayOrder = 42, requiresEvent = true)
    val poll = PlanBlocType(id = "poll", icon = "how_to_vote", labelFR = "Sondage de dates", labelEN = "Date poll", displayOrder = 44, requiresEvent = true)
    val ticket = PlanBlocType(id = "ticket", icon = "confirmation_number", labelFR = "Billets", labelEN = "Tickets", displayOrder = 46, requiresEvent = true)
    val sleeping = PlanBlocType(id = "sleeping", icon = "bed", labelFR = "Couchages", labelEN = "Sleeping", displayOrder = 48, requiresEvent = true)
    val contributions = PlanBlocType(id = "contributions", icon = "restaurant", labelFR = "Contributions", labelEN = "Contributions", displayOrder = 50)
    val gift = PlanBlocType(id = "gift", icon = "card_giftcard", labelFR = "Cadeau commun", labelEN = "Group gift", displayOrder = 57, requiresEvent = true)
    val cagnotte = PlanBlocType(id = "cagnotte", icon = "savings", labelFR = "Cagnotte", labelEN = "Group pot", displayOrder = 60)
    val dining = PlanBlocType(id = "dining", icon = "star", labelFR = "Restaurant étoilé", labelEN = "Fine dining", displayOrder = 62)
    /**
     * With displayOrder 130, concierge sorts after photos (120) and before budgetWhisperer (140),
     * not beside dining (62) where it is declared.
     */
    val concierge = PlanBlocType(id = "concierge", icon = "workspace_premium", labelFR = "Conciergerie VIP", labelEN = "VIP Concierge", displayOrder = 130)
    val activities = PlanBlocType(id = "activities", icon = "sports_soccer", labelFR = "Activités", labelEN = "Activities", displayOrder = 70)
    val meals = PlanBlocType(id = "meals", icon = "restaurant_menu", labelFR = "Repas", labelEN = "Meals", displayOrder = 72)
    val reservation = PlanBlocType(id = "reservation", icon = "book_online", labelFR = "Réservation", labelEN = "Reservation", displayOrder = 75)
    val budget = PlanBlocType(id = "budget", icon = "account_balance_wallet", labelFR = "Budget", labelEN = "Budget", displayOrder = 80)
    val equipment = PlanBlocType(id = "equipment", icon = "backpack", labelFR = "Équipement", labelEN = "Equipment", displayOrder = 85)
    val sharedList = PlanBlocType(id = "sharedList", icon = "list_alt", labelFR = "Liste partagée", labelEN = "Shared list", displayOrder = 90, requiresEvent = true)
    /**
     * Delivery (108) sorts after mobility (107) and before music (110), matching its position in
     * `all`.
     */
    val delivery = PlanBlocType(id = "delivery", icon = "shopping_bag", labelFR = "Commander à manger", labelEN = "Order food", displayOrder = 108, requiresEvent = true)
    val dresscode = PlanBlocType(id = "dresscode", icon = "checkroom", labelFR = "Dress code", labelEN = "Dress code", displayOrder = 95)
    val agenda = PlanBlocType(id = "agenda", icon = "format_list_numbered", labelFR = "Ordre du jour", labelEN = "Agenda", displayOrder = 100, requiresEvent = true)
    val music = PlanBlocType(id = "music", icon = "queue_music", labelFR = "Playlist", labelEN = "Playlist", displayOrder = 110, requiresEvent = true)
    val photos = PlanBlocType(id = "photos", icon = "photo_library", labelFR = "Galerie photos", labelEN = "Photo gallery", displayOrder = 120, requiresEvent = true)
    val weather = PlanBlocType(id = "weather", icon = "cloud", labelFR = "Météo", labelEN = "Weather", displayOrder = 105)
    val parking = PlanBlocType(id = "parking", icon = "local_parking", labelFR = "Parking", labelEN = "Parking", displayOrder = 106)
    val mobility = PlanBlocType(id = "mobility", icon = "directions_bike", labelFR = "Mobilité douce", labelEN = "Green mobility", displayOrder = 107)
    /**
     * Multi-line form carries the same fields as the one-line entries, and the entry appears in
     * `all` like the others.
     */
    val budgetWhisperer = PlanBlocType(
        id = "budgetWhisperer", icon = "euro",
        labelFR = "Budget Whisperer", labelEN = "Budget Whisperer",
        displayOrder = 140, requiresEvent = true,
    )
    val arbitre = PlanBlocType(
        id = "arbitre", icon = "front_hand",
        labelFR = "Arbitre TGZ", labelEN = "TGZ Arbiter",
        displayOrder = 141, requiresEvent = true,
    )

    // Tous les types de blocs, triés par ordre d'affichage.
    val all: List<PlanBlocType> = listOf(
        `when`, location, destination, accommodation, transport,
        guests, proposals, poll, ticket, sleeping,
        contributions, gift, cagnotte, activities, meals,
        reservation, budget, equipment, sharedList,
        dresscode, agenda, weather, parking, mobility, delivery, music, photos,
        dining, concierge, budgetWhisperer, arbitre,
    ).sortedBy { it.displayOrder }

    /**
     * Linear scan of `all` comparing the exact, case-sensitive id; an id not in the list, such as
     * a typo, returns null, and if two entries ever shared an id, the one with the lower
     * displayOrder would win.
     */
    fun find(id: String): PlanBlocType? = all.firstOrNull { it.id == id }
}
