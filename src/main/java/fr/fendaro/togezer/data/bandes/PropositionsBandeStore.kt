package fr.fendaro.togezer.data.bandes

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * L'état des propositions de bande vit ici : fermer une carte ne la réinscrit pas, et
 * l'acceptation/le refus est reflété partout à la fois.
 *
 * `propositions` passe toujours par [RegleProposition.visibles], et une proposition
 * écartée est marquée pour la session — la fermer l'ôte tout de suite et elle ne revient pas.
 *
 * [enCours] : les clés dont l'acceptation est en route.
 */
object PropositionsBandeStore {

    private const val TAG = "Bandes031"
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate keeps
     * the state updates on the main thread.
     */
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _propositions = MutableStateFlow<List<PropositionBande>>(emptyList())
    val propositions: StateFlow<List<PropositionBande>> = _propositions.asStateFlow()

    private val _enCours = MutableStateFlow<Set<String>>(emptySet())
    val enCours: StateFlow<Set<String>> = _enCours.asStateFlow()

    private val _ecartees = MutableStateFlow<Set<String>>(emptySet())

    /** Garde single-flight : tant qu'un chargement est en cours, un nouvel appel à
     *  [charger] est ignoré. */
    @Volatile
    private var chargementEnVol = false

    /** (Re)lit les propositions. Single-flight. */
    fun charger() {
        if (chargementEnVol) return
        chargementEnVol = true
        portee.launch {
            try {
                // A failed load leaves the current list as it is. Fresh results are re-filtered so
                // that keys dismissed this session stay hidden.
                BandesUsageApi.propositions().onSuccess { recues ->
                    _propositions.value = RegleProposition.visibles(recues, _ecartees.value)
                }
            } finally {
                // Reset in finally so an error or cancellation never blocks later loads.
                chargementEnVol = false
            }
        }
    }

    /** Écarte : ôte tout de suite, marquée pour la session, puis le refus est envoyé.
     *  Le retrait local n'est pas conditionné au réseau. */
    fun ecarter(proposition: PropositionBande) {
        // Mark first, so the filter below and every later load exclude this key whatever the
        // refusal call returns.
        _ecartees.value = _ecartees.value + proposition.cle
        _propositions.value = RegleProposition.visibles(_propositions.value, _ecartees.value)
        portee.launch {
            BandesUsageApi.refuserProposition(proposition.cle).onSuccess {
                Log.d(TAG, "🟫 proposition ${proposition.cle} ecartee — elle ne reviendra pas")
            }
        }
    }

    /**
     * Accepte : crée la bande à partir de la proposition. En cas de succès, la proposition
     * est marquée écartée et retirée de la liste. À l'échec rien n'est défait ni marqué :
     * la proposition revient au prochain chargement.
     *
     * @param nom le libellé final.
     * @param emoji l'emoji choisi, ou `null`.
     * @param apres appelé avec le résultat de la création, ou `null` si la création a échoué.
     */
    fun accepter(
        proposition: PropositionBande,
        nom: String,
        emoji: String?,
        apres: (String?) -> Unit,
    ) {
        // A second accept for the same key is ignored while the first is still running.
        if (proposition.cle in _enCours.value) return
        _enCours.value = _enCours.value + proposition.cle
        portee.launch {
            val semantique = BandesUsageApi.accepterProposition(proposition, nom, emoji).getOrNull()
            // The key leaves enCours on success and on failure, before apres runs.
            _enCours.value = _enCours.value - proposition.cle
            if (semantique != null) {
                Log.d(TAG, "🟩 « $nom » nait de ${proposition.cle}")
                // Only a successful creation marks the key. After a failure it shows up again on
                // the next load.
                _ecartees.value = _ecartees.value + proposition.cle // elle ne revient pas
                _propositions.value = RegleProposition.visibles(_propositions.value, _ecartees.value)
            }
            // Always called, with null when the creation failed.
            apres(semantique)
        }
    }

    /** Efface tout l'état. */
    fun oublier() {
        _propositions.value = emptyList()
        _ecartees.value = emptySet()
        _enCours.value = emptySet()
    }
}
