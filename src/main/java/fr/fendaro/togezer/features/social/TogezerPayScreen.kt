/*
 * Shows the current user's shared band wallets stored in the Firestore collection bandWallets, and
 * lets them create a wallet and pay a monthly contribution. TogezerPayScreen owns the screen state
 * as MutableState objects and passes them into the top-level loadWallets and contribute functions,
 * which fill them from coroutines on the screen's scope. loadWallets turns each loosely typed
 * document into PayWallet, PayMember and PayTx values, using defaults for missing fields. Creating
 * or contributing writes to Firestore first and reloads the whole list only if the write succeeds.
 * The first load runs from a LaunchedEffect when the screen enters composition.
 */
package fr.fendaro.togezer.features.social

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.TogezerMint
import fr.fendaro.togezer.ui.theme.TogezerPink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Used for the contribute button and for signed amounts in the history: contributions in green,
 * any other type in red.
 */
private val green = TogezerMint
private val red = TogezerPink

/** Reads the wallets I am a member of from `bandWallets`. */
internal fun loadWallets(scope: CoroutineScope, uid: String, db: FirebaseFirestore, loading: MutableState<Boolean>, wallets: MutableState<List<PayWallet>>, onError: () -> Unit = {}) {
    // Runs on the caller's scope, so cancelling that scope stops the query and also skips the
    // reset of loading at the end.
    scope.launch {
        loading.value = true
        try {
            // Only documents whose memberUIDs array holds this uid are returned, so a member must
            // be listed there as well as in members to see the wallet.
            val snap = db.collection("bandWallets").whereArrayContains("memberUIDs", uid).get().await()
            // The whole list is replaced, in the order Firestore returns the documents.
            wallets.value = snap.documents.map { doc ->
                // Documents without data are dropped from the list
                val data = doc.data ?: return@map null
                @Suppress("UNCHECKED_CAST")
                val members = (data["members"] as? List<Map<String, Any>>)?.map {
                    // Numbers are read as any Number, so a totalPaid stored as the whole number 50
                    // becomes 50.0; a missing field falls back to an empty string, 0.0 or false.
                    PayMember(it["uid"] as? String ?: "", it["name"] as? String ?: "", (it["totalPaid"] as? Number)?.toDouble() ?: 0.0, it["isUpToDate"] as? Boolean ?: false)
                } ?: emptyList()
                @Suppress("UNCHECKED_CAST")
                val transactions = (data["transactions"] as? List<Map<String, Any>>)?.map {
                    // type defaults to "expense", so an entry without a type is shown with a minus
                    // sign in red.
                    PayTx(it["id"] as? String ?: "", it["description"] as? String ?: "", (it["amount"] as? Number)?.toDouble() ?: 0.0, it["paidByName"] as? String ?: "", it["type"] as? String ?: "expense")
                } ?: emptyList()
                // The document id becomes the wallet id, which contribute later receives as wid.
                PayWallet(
                    id = doc.id,
                    bandName = data["bandName"] as? String ?: "",
                    balance = (data["balance"] as? Number)?.toDouble() ?: 0.0,
                    monthlyContribution = (data["monthlyContribution"] as? Number)?.toDouble() ?: 0.0,
                    members = members,
                    transactions = transactions
                )
            }.filterNotNull()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { onError() }
        // Reached after success and after an error, so the spinner always clears unless the
        // coroutine was cancelled.
        loading.value = false
    }
}

/** Pays one monthly contribution into wallet [wid], then reloads the wallets. */
internal fun contribute(scope: CoroutineScope, uid: String, displayName: String, db: FirebaseFirestore, loading: MutableState<Boolean>,
    wallets: MutableState<List<PayWallet>>, wid: String, amount: Double) {
    scope.launch {
        // type "contribution" is what makes WalletCardContent show this entry with a plus sign.
        val tx = hashMapOf<String, Any>(
            "id" to UUID.randomUUID().toString(), "description" to "Cotisation mensuelle",
            "amount" to amount, "paidBy" to uid, "paidByName" to displayName,
            "date" to Timestamp.now(), "type" to "contribution", "splitAmong" to emptyList<String>()
        )
        // Balance is raised with a server-side increment and the entry appended with
        // arrayUnion, so two members paying at once both count instead of one overwriting the
        // other. Both fields change in one update call. The members' totalPaid and isUpToDate
        // are not touched here. If the update throws, the error is caught, the coroutine ends
        // and the reload is not reached.
        try {
            db.collection("bandWallets").document(wid).update("balance", FieldValue.increment(amount), "transactions", FieldValue.arrayUnion(tx)).await()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { return@launch }
        // The reload passes no onError, so if it fails after a successful payment no message is
        // shown.
        loadWallets(scope, uid, db, loading, wallets)
    }
}

/** One wallet: band, balance; when selected, the contribute button and the history. */
@Composable
fun WalletCardContent(wallet: PayWallet, onContribute: () -> Unit, onSelect: () -> Unit, isSelected: Boolean = false) {
    // The whole card is clickable; the caller's onSelect and isSelected decide which card is
    // expanded.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(22.dp))
            .border(1.dp, accent.copy(alpha = 0.15f), RoundedCornerShape(22.dp))
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🎸", fontSize = 22.sp)
            Spacer(Modifier.width(4.dp))
            Text(wallet.bandName, fontWeight = FontWeight.Bold, color = Color.White, fontSize = 15.sp)
        }
        Spacer(Modifier.height(4.dp))
        // format uses the default locale, so a balance of 12.5 reads "12,50 €" on a French device
        // and "12.50 €" on an English one.
        Text("%.2f €".format(wallet.balance), fontWeight = FontWeight.Black, color = accent, fontSize = 22.sp)

        // Expanded card: contribution button and transaction history
        if (isSelected) {
            Spacer(Modifier.height(12.dp))
            Button(onClick = onContribute, shape = RoundedCornerShape(20.dp), colors = ButtonDefaults.buttonColors(containerColor = green), modifier = Modifier.fillMaxWidth()) {
                // The amount is printed with Double's toString, not the two-decimal format above,
                // so 50.0 appears as "50.0".
                Text("+ Cotiser ${wallet.monthlyContribution} €/mois", color = Color.Black, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))

            Text("Transactions", fontWeight = FontWeight.Bold, color = Color.White, fontSize = 14.sp)
            // Entries appear in the order of the stored array, and every one is listed, with no
            // limit.
            wallet.transactions.forEach { tx ->
                val isContribution = tx.type == "contribution"
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text(tx.description, fontSize = 11.sp, color = Color(0xFFD1D1D6), fontWeight = FontWeight.Medium); Text(tx.paidByName, fontSize = 10.sp, color = OnSurfaceMuted.copy(alpha = 0.35f)) }
                    // The stored amount has no sign; the plus or minus comes only from the type.
                    Text("${if (isContribution) "+" else "-"}${tx.amount} €", color = if (isContribution) green else red, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TogezerPayScreen(onDismiss: () -> Unit) {
    // Tied to this composable; every load, create and contribute coroutine runs on it and is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Without a signed-in user, uid and displayName fall back to empty strings instead of failing.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    val displayName = FirebaseAuth.getInstance().currentUser?.displayName ?: ""
    val db = FirebaseFirestore.getInstance()

    // Kept as MutableState objects, not only as delegates, because loadWallets and contribute
    // write to them directly.
    val walletsState = remember { mutableStateOf(listOf<PayWallet>()) }
    val wallets by walletsState
    // Starts as true so the empty-state message is not shown before the first load finishes.
    val loadingState = remember { mutableStateOf(true) }
    val isLoading by loadingState
    var showCreate by remember { mutableStateOf(false) }
    val selectedWallet = remember { mutableStateOf<PayWallet?>(null) }
    var newName by remember { mutableStateOf("") }
    // Kept as raw text and parsed only when the wallet is created.
    var newContribution by remember { mutableStateOf("50") }

    // A local function so the error Toast can use this screen's context; only this load path
    // reports errors.
    fun load() = loadWallets(scope, uid, db, loadingState, walletsState) {
        Toast.makeText(context, "Impossible de charger tes portefeuilles.", Toast.LENGTH_SHORT).show()
    }

    fun create() {
        scope.launch {
            val wid = UUID.randomUUID().toString()
            // A comma becomes a dot, so "12,5" is parsed as 12.5; text that cannot be parsed falls
            // back to 50.0. The creator is the only member and starts with isUpToDate false.
            val wallet = hashMapOf<String, Any>(
                "bandName" to newName, "balance" to 0.0, "monthlyContribution" to (newContribution.replace(',', '.').toDoubleOrNull() ?: 50.0),
                "memberUIDs" to listOf(uid),
                "members" to listOf(hashMapOf("uid" to uid, "name" to displayName, "totalPaid" to 0.0, "isUpToDate" to false)),
                "transactions" to emptyList<Any>(), "createdAt" to Timestamp.now()
            )
            try {
                // Each wallet gets a fresh random id, so two wallets with the same name are kept
                // as separate documents.
                db.collection("bandWallets").document(wid).set(wallet).await()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { return@launch }
            // The dialog and the name are reset only after the write succeeds; the contribution
            // text keeps its last value.
            showCreate = false
            newName = ""
            load()
        }
    }

    // The Unit key runs this once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = {
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.ArrowBack, null) }
                },
                actions = {
                    IconButton(onClick = { showCreate = true }) { Icon(Icons.Default.Add, null) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark)
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).background(BackgroundDark),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                Text("TogezerPay", fontWeight = FontWeight.Black, color = Color.White, fontSize = 22.sp)
            }

            // The spinner takes precedence, so during a reload the existing list is hidden until
            // loading is false again.
            if (isLoading) {
                item { Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) } }
            } else if (wallets.isEmpty()) {
                item {
                    Column(Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("💳", fontSize = 48.sp)
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.togezerpay_aucun_portefeuille), color = OnSurfaceMuted.copy(alpha = 0.5f), fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = { showCreate = true }, shape = RoundedCornerShape(20.dp), colors = ButtonDefaults.buttonColors(containerColor = accent)) {
                            Text(stringResource(R.string.togezerpay_creer_mon), color = Color.Black, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            } else {
                // WalletItemContent receives the same states that contribute writes to;
                // items(count) passes each row index to the returned function together with the
                // item scope.
                val rows = WalletItemContent(wallets, scope, uid, displayName, db, loadingState, walletsState, selectedWallet)
                items(wallets.size) { rows(this, it) }
            }
        }

        if (showCreate) {
            AlertDialog(
                onDismissRequest = { showCreate = false },
                confirmButton = {
                    TextButton(onClick = { create() }, enabled = newName.isNotBlank()) { Text("Créer") }
                },
                dismissButton = { TextButton(onClick = { showCreate = false }) { Text("Annuler") } },
                title = { Text("Nouveau portefeuille") },
                text = {
                    Column {
                        OutlinedTextField(newName, { newName = it }, label = { Text("Nom de la bande") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                        Spacer(Modifier.height(8.dp))
                        // The field accepts any text.
                        OutlinedTextField(newContribution, { newContribution = it }, label = { Text("Cotisation mensuelle (€)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    }
                }
            )
        }
    }
}
