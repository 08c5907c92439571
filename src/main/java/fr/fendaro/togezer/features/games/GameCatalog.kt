/*
 * Defines six party games as fixed data: Loup-Garou, Among Us, Spyfall, Mascarade, Time Bomb and
 * the clocktower game. Each one is built as a private role list that feeds a public GameDefinition
 * with its player range, night-phase flag, short description and theme colour. The object also
 * provides a list of Spyfall locations and a helper for SWAT card counts. The `all` list collects
 * the six games, and callers should use it to list every game.
 */
package fr.fendaro.togezer.features.games

import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink

/**
 * As a Kotlin object, this is a single instance, and its properties are set up in the order they
 * are written the first time any member is used.
 */
object GameCatalog {

    /**
     * Only loup, voyante and sorciere set hasNightAction explicitly; the other two roles take
     * whatever default GameRoleDef gives that parameter.
     */
    private val loupGarouRoles = listOf(
        GameRoleDef("loup", "Loup-Garou", Team.WOLVES, "Chaque nuit, les loups dévorent un villageois.", "🐺", hasNightAction = true),
        GameRoleDef("villageois", "Villageois", Team.VILLAGE, "Aucun pouvoir. Démasquer les loups le jour.", "🧑‍🌾"),
        GameRoleDef("voyante", "Voyante", Team.VILLAGE, "Chaque nuit, découvre le rôle d'un joueur.", "🔮", hasNightAction = true),
        GameRoleDef("sorciere", "Sorcière", Team.VILLAGE, "Une potion de vie et une potion de mort.", "🧪", hasNightAction = true),
        GameRoleDef("chasseur", "Chasseur", Team.VILLAGE, "En mourant, élimine un joueur de son choix.", "🏹"),
    )
    /**
     * Allows 5 to 18 players and is one of the two games with hasNightPhase set to true.
     */
    val loupGarou = GameDefinition(
        id = "loup_garou", name = "Loup-Garou", emoji = "🐺",
        minPlayers = 5, maxPlayers = 18, hasNightPhase = true,
        roles = loupGarouRoles,
        shortDescription = "Le village contre les loups-garous. Bluff et déduction.",
        color = TogezerMint,
    )

    /**
     * Lists each role once, one per team, so how many players get each role is decided elsewhere.
     */
    private val amongUsRoles = listOf(
        GameRoleDef("imposter", "Imposteur", Team.IMPOSTORS, "Élimine discrètement les membres d'équipage.", "🔪"),
        GameRoleDef("crewmate", "Équipier", Team.CREW, "Démasque les imposteurs lors des réunions.", "🧑‍🚀"),
    )
    /**
     * Allows 4 to 12 players with no night phase, and shares TogezerPink with Mascarade and the
     * clocktower game.
     */
    val amongUs = GameDefinition(
        id = "among_us", name = "Among Us", emoji = "🔴",
        minPlayers = 4, maxPlayers = 12, hasNightPhase = false,
        roles = amongUsRoles,
        shortDescription = "Cache-cache mortel : démasque les imposteurs.",
        color = TogezerPink,
    )

    /**
     * The spy is on Team.SOLO and the civilians are on Team.CIVILIANS, so the two sides use
     * different team values.
     */
    private val spyfallRoles = listOf(
        GameRoleDef("spy", "Espion", Team.SOLO, "Devine le lieu sans te trahir.", "🕵️"),
        GameRoleDef("civilian", "Civil", Team.CIVILIANS, "Démasque l'espion sans révéler le lieu.", "🧑"),
    )
    /**
     * Allows 3 to 8 players; the places players must guess come from spyfallLocations, not from
     * the roles.
     */
    val spyfall = GameDefinition(
        id = "spyfall", name = "Spyfall", emoji = "🕵️",
        minPlayers = 3, maxPlayers = 8, hasNightPhase = false,
        roles = spyfallRoles,
        shortDescription = "Un espion infiltré. Bluff et déduction par questions.",
        color = TogezerCyan,
    )

    /**
     * All ten roles use Team.SOLO, so team cannot tell them apart. Their ids are unique within
     * this list, but "spy" also appears in the Spyfall roles, so an id is only unique inside one
     * game.
     */
    private val mascaradeRoles = listOf(
        GameRoleDef("king", "Roi", Team.SOLO, "Prends 3 pièces de la banque.", "👑"),
        GameRoleDef("queen", "Reine", Team.SOLO, "Prends 2 pièces de la banque.", "👸"),
        GameRoleDef("bishop", "Évêque", Team.SOLO, "Prends 2 pièces au joueur le plus riche.", "🧙"),
        GameRoleDef("judge", "Juge", Team.SOLO, "Prends toutes les pièces du tribunal.", "⚖️"),
        GameRoleDef("thief", "Voleur", Team.SOLO, "Prends 1 pièce à chacun de tes voisins.", "🥷"),
        GameRoleDef("witch", "Sorcière", Team.SOLO, "Échange ta fortune avec celle d'un autre.", "🧪"),
        GameRoleDef("spy", "Espion", Team.SOLO, "Regarde la carte d'un autre, échange ou non.", "🕵️"),
        GameRoleDef("peasant", "Paysan", Team.SOLO, "Prends 1 pièce. Bonus si 2 paysans.", "🧑‍🌾"),
        GameRoleDef("cheat", "Tricheur", Team.SOLO, "Gagne avec 10 pièces.", "🎭"),
        GameRoleDef("fool", "Idiot", Team.SOLO, "Aucun pouvoir. Bluff seulement.", "🤡"),
    )
    /**
     * Allows 4 to 13 players, which is more than the ten roles here, so the same role can be given
     * to more than one player.
     */
    val mascarade = GameDefinition(
        id = "mascarade", name = "Mascarade", emoji = "🎭",
        minPlayers = 4, maxPlayers = 13, hasNightPhase = false,
        roles = mascaradeRoles,
        shortDescription = "Annonce un rôle pour activer son pouvoir. Contestable !",
        color = TogezerPink,
    )

    /**
     * Nombre de cartes SWAT selon le nombre de joueurs.
     */
    fun swatCount(players: Int): Int = when (players) {
        // Traced values: 4 gives 2, 6 gives 3, 8 gives 5. Any other count uses half the players
        // rounded down, with a minimum of 2, so 3 gives 2, 9 gives 4 and 10 gives 5.
        4 -> 2; 5, 6 -> 3; 7 -> 4; 8 -> 5; else -> maxOf(2, players / 2)
    }
    /**
     * Each side gets one role entry; swatCount decides how many SWAT cards are dealt for a given
     * number of players.
     */
    private val timeBombRoles = listOf(
        GameRoleDef("swat", "SWAT", Team.SWAT, "Désamorce les fils avant l'explosion.", "🚓"),
        GameRoleDef("terrorist", "Terroriste", Team.TERRORISTS, "Empêche les SWAT de désamorcer.", "💣"),
    )
    /**
     * The 4 to 8 player range here matches swatCount's explicit branches, so its fallback branch
     * only handles counts outside this range.
     */
    val timeBomb = GameDefinition(
        id = "time_bomb", name = "Time Bomb", emoji = "💣",
        minPlayers = 4, maxPlayers = 8, hasNightPhase = false,
        roles = timeBombRoles,
        shortDescription = "Pince en main, révèle une carte. La bombe ou les fils ?",
        color = TogezerGold,
    )

    /**
     * Has three BOTC_GOOD and three BOTC_EVIL roles. Using "spy_botc" keeps this id separate from
     * the "spy" used in Spyfall and Mascarade.
     */
    private val bloodOnTheClockTowerRoles = listOf(
        GameRoleDef("washerwoman", "Lavandière", Team.BOTC_GOOD, "Sait qu'un des 2 joueurs est un rôle précis.", "🧺"),
        GameRoleDef("librarian", "Bibliothécaire", Team.BOTC_GOOD, "Sait qu'un des 2 joueurs est un Outsider.", "📚"),
        GameRoleDef("empath", "Empathe", Team.BOTC_GOOD, "Sait combien de ses voisins sont mauvais.", "💜"),
        GameRoleDef("imp", "Imp", Team.BOTC_EVIL, "Chaque nuit, tue un joueur.", "😈"),
        GameRoleDef("poisoner", "Empoisonneur", Team.BOTC_EVIL, "Chaque nuit, empoisonne un joueur.", "☠️"),
        GameRoleDef("spy_botc", "Espion", Team.BOTC_EVIL, "Voit le grimoire du Conteur.", "🕵️"),
    )
    /**
     * Allows the widest range, 5 to 20 players, and has a night phase.
     */
    val bloodOnTheClockTower = GameDefinition(
        id = "blood_on_the_clocktower", name = "Blood on the Clocktower", emoji = "🩸",
        minPlayers = 5, maxPlayers = 20, hasNightPhase = true,
        roles = bloodOnTheClockTowerRoles,
        shortDescription = "Le jeu de déduction ultime. Vivants et morts participent.",
        color = TogezerPink,
    )

    /** Lieux possibles pour Spyfall. */
    val spyfallLocations = listOf(
        "Plage", "Hôpital", "Banque", "Cinéma", "Hôtel", "Casino", "Église",
        "Cirque", "Tribunal", "Restaurant", "École", "Stade", "Métro",
        "Théâtre", "Université", "Station spatiale", "Sous-marin",
        "Navire de pirates", "Avion", "Train", "Course automobile",
        "Croisière", "Spa", "Musée", "Zoo", "Bibliothèque",
        "Station polaire", "Studio TV", "Salle d'opération", "Discothèque",
    )

    /**
     * Declared last so every game it refers to is already set up; moved higher, it would read
     * those properties before they have values.
     */
    val all: List<GameDefinition> = listOf(loupGarou, amongUs, spyfall, mascarade, timeBomb, bloodOnTheClockTower)
}
