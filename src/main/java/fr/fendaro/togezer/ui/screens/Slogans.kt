package fr.fendaro.togezer.ui.screens

import android.content.Context
import fr.fendaro.togezer.ui.theme.TogezerCyan
import fr.fendaro.togezer.ui.theme.TogezerGold
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink

/**
 * Pool des 8 variantes du slogan dynamique. Tirage aléatoire au premier appel,
 * puis mis en cache et persisté par SharedPreferences.
 */
object Slogans {
    /**
     * This key and the "togezer" file name are shared by drawRandom and lastDrawn; renaming one
     * side makes lastDrawn return null.
     */
    private const val PREF_KEY = "togezer.lastSloganId"

    /**
     * Ids must stay unique and stable because only the id is persisted; lastDrawn and quizOptions
     * look slogans up by id.
     */
    val all: List<Slogan> = listOf(
        Slogan(0, "Ta vie, ta bande, Togezer, que la fête commence !",        "Your life, your crew, Togezer — let the party begin!",        icon = "🎉", color = TogezerPink),
        Slogan(1, "Ta vie, ta bande, Togezer, que la soirée démarre !",       "Your life, your crew, Togezer — let the night kick off!",     icon = "🌙", color = TogezerMint),
        Slogan(2, "Ta vie, ta bande, Togezer, que la partie commence !",      "Your life, your crew, Togezer — let the game begin!",         icon = "🎮", color = TogezerPink),
        Slogan(3, "Ta vie, ta bande, Togezer, que la virée démarre !",        "Your life, your crew, Togezer — let the trip roll!",          icon = "✈️", color = TogezerCyan),
        Slogan(4, "Ta vie, ta bande, Togezer, que la coloc tourne !",         "Your life, your crew, Togezer — let the flatshare flow!",     icon = "🏠", color = TogezerCyan),
        Slogan(5, "Ta vie, ta bande, Togezer, que le zen soit avec toi !",    "Your life, your crew, Togezer — let the zen be with you!",    icon = "🌿", color = TogezerCyan),
        Slogan(6, "Ta vie, ta bande, Togezer, que ta prochaine expérience soit inoubliable !",
                                                                              "Your life, your crew, Togezer — let your next experience be unforgettable!", icon = "✨", color = TogezerGold),
        Slogan(7, "Ta vie, ta bande, Togezer, que ta prochaine grande étape soit la plus belle !",
                                                                              "Your life, your crew, Togezer — let your next big step be your most beautiful!", icon = "⭐", color = TogezerPink),
    )

    /**
     * Held in process memory only, so a new process draws again even though an id is already
     * persisted; not synchronised across threads.
     */
    private var _cached: Slogan? = null

    /** Tire (et persiste) un slogan. Renvoie toujours le même tant que le cache n'est pas vidé. */
    fun drawRandom(context: Context): Slogan {
        // While cached, the return skips the write, so the stored id only changes on an actual
        // draw.
        _cached?.let { return it }
        val s = all.random()
        context.getSharedPreferences("togezer", Context.MODE_PRIVATE)
            .edit().putInt(PREF_KEY, s.id).apply()
        _cached = s
        return s
    }

    /** Retourne le dernier slogan tiré (persisté), ou null si jamais tiré. */
    fun lastDrawn(context: Context): Slogan? {
        val prefs = context.getSharedPreferences("togezer", Context.MODE_PRIVATE)
        // Needed because getInt falls back to -1 when the key is absent; a stored id that no
        // longer matches any slogan also yields null through find.
        if (!prefs.contains(PREF_KEY)) return null
        val id = prefs.getInt(PREF_KEY, -1)
        return all.find { it.id == id }
    }

    /** Le dernier slogan tiré + 2 autres distracteurs, dans l'ordre aléatoire. */
    fun quizOptions(context: Context): Pair<Slogan, List<Slogan>>? {
        val correct = lastDrawn(context) ?: return null
        // With 8 slogans there are always 7 candidates, so take(2) gives exactly 2 distractors;
        // fewer than 3 slogans would shrink the option list.
        val distractors = all.filter { it.id != correct.id }.shuffled().take(2)
        // The second shuffle puts the correct answer at a random position among the 3 options.
        return correct to (listOf(correct) + distractors).shuffled()
    }

    /** Vide le cache : le prochain appel à drawRandom refait un tirage. */
    fun resetCache() { _cached = null }
}
