package fr.fendaro.togezer.features.social

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.coroutineScope

/** Un membre listé dans le panneau de bande ; [lisible] faux quand aucun nom public n'est connu. */
data class MembreDeBande(val uid: String, val nom: String, val photoURL: String? = null) {
    val lisible: Boolean get() = nom.isNotBlank()
}

/** Quitte la bande (via [QuitterBande]) et rend le texte de l'issue à [issue]. */
suspend fun quitterBande(bande: BandeDuPanneau, context: Context, issue: (String) -> Unit) {
    val texte = mutableStateOf<String?>(null)
    coroutineScope { QuitterBande(bande, context, texte)(this) }
    texte.value?.let(issue)
}

/**
 * Retire [membre] de la bande quand [moi] en est le chef ; [retire] reçoit l'uid retiré une fois
 * l'écriture faite (rien en cas d'échec ou si je ne suis pas le chef).
 */
suspend fun retirerDeBande(bande: BandeDuPanneau, moi: String?, membre: MembreDeBande, retire: (String) -> Unit) {
    if (moi == null || moi != bande.ownerUID || membre.uid == moi) return
    if (retirerDeLaBande(bande.id, membre.uid)) retire(membre.uid)
}
