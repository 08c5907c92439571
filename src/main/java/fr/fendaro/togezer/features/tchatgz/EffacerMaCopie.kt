package fr.fendaro.togezer.features.tchatgz

import android.content.Context
import android.widget.Toast
import fr.fendaro.togezer.data.tchatgz.ConversationsApi
import fr.fendaro.togezer.data.tchatgz.SortDeMaCopie

/** Efface ma copie de la conversation et affiche le nombre de messages retirés. */
internal suspend fun effacerMaCopie(
    conversationId: String,
    contexte: Context,
    retiresFmt: String,
    echec: String,
) {
    // retiresFmt must hold one placeholder for the count n, formatted with the default locale.
    ConversationsApi.maCopie(conversationId, SortDeMaCopie.EFFACER)
        .onSuccess { n ->
            Toast.makeText(contexte, String.format(retiresFmt, n), Toast.LENGTH_LONG).show()
        }
        .onFailure { Toast.makeText(contexte, echec, Toast.LENGTH_LONG).show() }
}
