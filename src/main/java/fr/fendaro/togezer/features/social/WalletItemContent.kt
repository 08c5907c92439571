/*
 * Draws one wallet row in a lazy list. It picks the wallet by index and wraps it in a rounded,
 * tinted surface. The card gets a contribute callback and a select callback. Both receive the
 * MutableState holders given at construction, so every row shares the same loading flag, wallet
 * list and selection.
 */
package fr.fendaro.togezer.features.social

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

class WalletItemContent(
    private val items: List<PayWallet>,
    private val scope: CoroutineScope,
    private val uid: String,
    private val displayName: String,
    private val db: FirebaseFirestore,
    private val loading: MutableState<Boolean>,
    private val wallets: MutableState<List<PayWallet>>,
    private val selectedWallet: MutableState<PayWallet?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items, or the lookup throws.
        val wallet = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = Color.White.copy(alpha = 0.04f)
        ) {
            WalletCardContent(
                wallet = wallet,
                onContribute = ContributeAction(wallet, scope, uid, displayName, db, loading, wallets),
                onSelect = SelectWalletAction(wallet, selectedWallet),
                isSelected = selectedWallet.value?.id == wallet.id,
            )
        }
    }
}
