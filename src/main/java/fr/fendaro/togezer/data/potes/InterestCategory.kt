package fr.fendaro.togezer.data.potes

data class InterestCategory(
    val id: String,
    val label: String,
    val icon: String,
    val colorHex: String,
) {
    companion object {
        val all: List<InterestCategory> = listOf(
            InterestCategory("coupdecoeur", "Coups de cœur", "favorite",        "#E53E8C"),
            InterestCategory("pulses",      "Pulses",        "waves",           "#6E5BD9"),
            InterestCategory("cinema",      "Cinéma",        "movie",           "#E53E3E"),
            InterestCategory("music",       "Musique",       "music_note",      "#9B2C2C"),
            InterestCategory("fashion",     "Mode",          "checkroom",       "#D53F8C"),
            InterestCategory("lifestyle",   "Style de vie",  "eco",             "#38A169"),
            InterestCategory("sport",       "Sports",        "fitness_center",  "#DD6B20"),
            InterestCategory("restaurant",  "Restaurants",   "restaurant",      "#D69E2E"),
            InterestCategory("coffee",      "Cafés",         "local_cafe",      "#744210"),
            InterestCategory("culture",     "Culture",       "museum",          "#553C9A"),
            InterestCategory("nature",      "Nature",        "park",            "#276749"),
            InterestCategory("nightlife",   "Vie nocturne",  "nightlife",       "#1A365D"),
            InterestCategory("shopping",    "Shopping",      "shopping_bag",    "#E9D8FD"),
            InterestCategory("health",      "Santé",         "local_hospital",  "#FC8181"),
            InterestCategory("travel",      "Voyages",       "flight",          "#4299E1"),
            InterestCategory("kids",        "Enfants",       "child_care",      "#F6AD55"),
            InterestCategory("parking",     "Parkings",      "local_parking",   "#FDCB6E"),
        )
    }
}
