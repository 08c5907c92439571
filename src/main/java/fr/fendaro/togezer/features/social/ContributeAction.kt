/*
 * Packs one wallet and the screen's shared state into a no-argument callback that a wallet row
 * uses as its contribute action.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

internal class ContributeAction(
    private val wallet: PayWallet,
    private val scope: CoroutineScope,
    private val uid: String,
    private val displayName: String,
    private val db: FirebaseFirestore,
    private val loading: MutableState<Boolean>,
    private val wallets: MutableState<List<PayWallet>>,
) : () -> Unit {
    override fun invoke() {
        // Only the wallet's id and monthly contribution reach contribute; no other wallet field is
        // passed.
        contribute(scope, uid, displayName, db, loading, wallets, wallet.id, wallet.monthlyContribution)
    }
}
