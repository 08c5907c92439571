package fr.fendaro.togezer.features.extra

/**
 * 4 mascottes Togezer.
 */
val MASCOTS = listOf(
    Mascotte("mascotte_glow",  "Glow — le repère néon",        "📍"),
    Mascotte("mascotte_buddy", "Buddy — le pote à capuche",    "🧑"),
    Mascotte("mascotte_orbit", "Orbit — l'explorateur",        "🌍"),
    Mascotte("mascotte_spark", "Spark — l'astronaute",         "🚀")
)
