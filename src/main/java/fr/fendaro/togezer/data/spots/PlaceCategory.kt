/*
 * Defines the categories a place can have, each with a French display label, an emoji and a
 * colour; fromString turns raw text back into a category.
 */
package fr.fendaro.togezer.data.spots

/**
 * Every colorHex is written as '#' followed by six hex digits (red, green, blue).
 */
enum class PlaceCategory(val label: String, val emoji: String, val colorHex: String) {
    CAR("Voiture", "🚗", "#3399FF"),
    HOME("Domicile", "🏠", "#40CC80"),
    WORK("Travail", "💼", "#9B73FF"),
    PARKING("Parking", "🅿️", "#FFBF1A"),
    HOTEL("Hôtel", "🏨", "#F27340"),
    RESTAURANT("Restaurant", "🍽️", "#FF8C26"),
    SHOP("Commerce", "🛍️", "#E659A6"),
    SPORT("Sport", "🏃", "#4DD9BF"),
    SCHOOL("École", "🎓", "#59A6F2"),
    HEALTH("Santé", "⚕️", "#FF4D4D"),
    FAVORITE("Favori", "⭐", "#FFCC1A"),
    IDEA("Idée de sortie", "💡", "#9966F2"),
    OTHER("Autre", "📍", "#A6A6A6");

    /**
     * For example, "voiture" and "car" both give CAR, while "Vélo" matches no label or name and
     * gives OTHER.
     */
    companion object {
        // Correspondance insensible a la casse sur le libelle ou le nom ; OTHER par defaut.
        fun fromString(raw: String): PlaceCategory =
            PlaceCategory.entries.firstOrNull { it.label.equals(raw, ignoreCase = true) || it.name.equals(raw, ignoreCase = true) }
                ?: OTHER
    }
}
