package fr.fendaro.togezer.data.trouvable

/**
 * Ce qu'un membre n'a pas encore renseigné, dans un vocabulaire que l'UI peut
 * transformer en message — ici, aucune chaîne en français.
 *
 * [champ] : le nom du réglage à compléter ; [empeche] : ce que cet oubli
 * empêche.
 */
data class Manque(val champ: String, val empeche: String)
