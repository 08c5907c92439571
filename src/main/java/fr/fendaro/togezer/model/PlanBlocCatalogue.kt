package fr.fendaro.togezer.model

/**
 * The id strings are what find matches on, so changing one breaks lookup of any stored id that
 * used the old value.
 */
object PlanBlocCatalogue {
    /**
     * A new block must also be added to all, otherwise find never returns it; no two entries share
     * a displayOrder, so the sorted order is fully determined.
     */
    val destination = PlanBlocType(id = "destination", icon = "place", labelFr = "Destination", labelEn = "Destination", displayOrder = 10)
    val accommodation = PlanBlocType(id = "accommodation", icon = "hotel", labelFr = "Hébergement", labelEn = "Accommodation", displayOrder = 20)
    val transport = PlanBlocType(id = "transport", icon = "directions_car", labelFr = "Transport", labelEn = "Transport", displayOrder = 30)
    /**
     * Backticks are needed because when is a Kotlin keyword; displayOrder 5 puts it first in all
     * even though it is listed after other entries.
     */
    val `when` = PlanBlocType(id = "when", icon = "schedule", labelFr = "Quand", labelEn = "When", displayOrder = 5)
    val location = PlanBlocType(id = "location", icon = "location_on", labelFr = "Où", labelEn = "Location", displayOrder = 8)
    val guests = PlanBlocType(id = "guests", icon = "group", labelFr = "Invités", labelEn = "Guests", displayOrder = 40)
    /**
     * isExtension is set here and on other blocks such as poll, ticket and sleeping; blocks that
     * omit it take the PlanBlocType default.
     */
    val proposals = PlanBlocType(id = "proposals", icon = "person_add", labelFr = "Propositions d'invités", labelEn = "Invitee proposals", displayOrder = 42, isExtension = true)
    val poll = PlanBlocType(id = "poll", icon = "how_to_vote", labelFr = "Sondage de dates", labelEn = "Date poll", displayOrder = 44, isExtension = true)
    val ticket = PlanBlocType(id = "ticket", icon = "confirmation_number", labelFr = "Billets", labelEn = "Tickets", displayOrder = 46, isExtension = true)
    val sleeping = PlanBlocType(id = "sleeping", icon = "bed", labelFr = "Couchages", labelEn = "Sleeping", displayOrder = 48, isExtension = true)
    val contributions = PlanBlocType(id = "contributions", icon = "restaurant", labelFr = "Contributions", labelEn = "Contributions", displayOrder = 50)
    val gift = PlanBlocType(id = "gift", icon = "card_giftcard", labelFr = "Cadeau commun", labelEn = "Group gift", displayOrder = 57, isExtension = true)
    val cagnotte = PlanBlocType(id = "cagnotte", icon = "savings", labelFr = "Cagnotte", labelEn = "Group pot", displayOrder = 60)
    val dining = PlanBlocType(id = "dining", icon = "star", labelFr = "Restaurant étoilé", labelEn = "Fine dining", displayOrder = 62)
    /**
     * displayOrder is not the declaration order: concierge at 130 sorts after photos at 120 and
     * before budgetWhisperer at 140, though it is declared among the 60s.
     */
    val concierge = PlanBlocType(id = "concierge", icon = "workspace_premium", labelFr = "Conciergerie VIP", labelEn = "VIP Concierge", displayOrder = 130)
    val activities = PlanBlocType(id = "activities", icon = "sports_soccer", labelFr = "Activités", labelEn = "Activities", displayOrder = 70)
    val meals = PlanBlocType(id = "meals", icon = "restaurant_menu", labelFr = "Repas", labelEn = "Meals", displayOrder = 72)
    val reservation = PlanBlocType(id = "reservation", icon = "book_online", labelFr = "Réservation", labelEn = "Reservation", displayOrder = 75)
    val budget = PlanBlocType(id = "budget", icon = "account_balance_wallet", labelFr = "Budget", labelEn = "Budget", displayOrder = 80)
    val equipment = PlanBlocType(id = "equipment", icon = "backpack", labelFr = "Équipement", labelEn = "Equipment", displayOrder = 85)
    val sharedList = PlanBlocType(id = "sharedList", icon = "list_alt", labelFr = "Liste partagée", labelEn = "Shared list", displayOrder = 90, isExtension = true)
    /**
     * Declared near sharedList but displayOrder 108 places it after mobility at 107 and before
     * music at 110.
     */
    val delivery = PlanBlocType(id = "delivery", icon = "shopping_bag", labelFr = "Commander à manger", labelEn = "Order food", displayOrder = 108, isExtension = true)
    val dresscode = PlanBlocType(id = "dresscode", icon = "checkroom", labelFr = "Dress code", labelEn = "Dress code", displayOrder = 95)
    val agenda = PlanBlocType(id = "agenda", icon = "format_list_numbered", labelFr = "Ordre du jour", labelEn = "Agenda", displayOrder = 100, isExtension = true)
    val music = PlanBlocType(id = "music", icon = "queue_music", labelFr = "Playlist", labelEn = "Playlist", displayOrder = 110, isExtension = true)
    val photos = PlanBlocType(id = "photos", icon = "photo_library", labelFr = "Galerie photos", labelEn = "Photo gallery", displayOrder = 120, isExtension = true)
    val weather = PlanBlocType(id = "weather", icon = "cloud", labelFr = "Météo", labelEn = "Weather", displayOrder = 105)
    val parking = PlanBlocType(id = "parking", icon = "local_parking", labelFr = "Parking", labelEn = "Parking", displayOrder = 106)
    val mobility = PlanBlocType(id = "mobility", icon = "directions_bike", labelFr = "Mobilité douce", labelEn = "Green mobility", displayOrder = 107)
    val budgetWhisperer = PlanBlocType(
        id = "budgetWhisperer", icon = "euro",
        labelFr = "Budget Whisperer", labelEn = "Budget Whisperer",
        displayOrder = 140, isExtension = true,
    )
    /**
     * Highest displayOrder, 141, so it sorts last, after budgetWhisperer at 140.
     */
    val arbitre = PlanBlocType(
        id = "arbitre", icon = "front_hand",
        labelFr = "Arbitre TGZ", labelEn = "TGZ Arbiter",
        displayOrder = 141, isExtension = true,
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
     * Lookup is by exact, case-sensitive id, so "When" or "whenX" return null rather than a
     * default type; callers must handle the null.
     */
    fun find(id: String): PlanBlocType? = all.firstOrNull { it.id == id }
}
