/*
 * Turns the user's Firestore split documents into expense records, nets what each person owes or
 * is owed, and reduces that to a short list of transfers, showing both on one screen. A snapshot
 * listener fills the list, and enDepense converts each document. soldesNets then sums the
 * outstanding shares by name, and reglements pairs debtors with creditors. People are matched by
 * display name, not uid, throughout the balance math and the rows.
 */
package fr.fendaro.togezer.features.plans

import androidx.compose.ui.res.stringResource
import fr.fendaro.togezer.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import fr.fendaro.togezer.ui.theme.BackgroundDark
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted
import fr.fendaro.togezer.ui.theme.SurfaceDark
import fr.fendaro.togezer.ui.theme.TogezerCoral
import fr.fendaro.togezer.ui.theme.TogezerMint
import java.text.SimpleDateFormat
import java.util.Locale

/** Une dépense partagée : qui a payé, et les parts encore dues (nom → centimes). */
internal class Depense(val record: SplitRecord, val payeur: String, val partsDues: List<Pair<String, Int>>)

/** Lit un document `splits` ; le nom d'un participant sans nom est son uid. */
internal fun DocumentSnapshot.enDepense(): Depense {
    val payeurUid = getString("payerUID") ?: ""
    val parts = (get("participants") as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }
    val nom = { m: Map<*, *> -> (m["name"] as? String)?.ifBlank { null } ?: m["uid"] as? String ?: "?" }
    /**
     * The payer's name is payerName if not blank, else the matching participant's name (or uid),
     * else the bare uid.
     */
    val payeur = getString("payerName")?.ifBlank { null } ?: parts.firstOrNull { it["uid"] == payeurUid }?.let(nom) ?: payeurUid
    val date = getTimestamp("createdAt")?.toDate()?.let { SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(it) } ?: ""
    /**
     * Cents are preferred. Otherwise the euro amount is multiplied by 100 and truncated toward
     * zero; when neither field exists, the total is 0.
     */
    val total = getLong("totalAmountCents")?.toInt() ?: ((getDouble("totalAmount") ?: 0.0) * 100).toInt()
    /**
     * Still owed means shares not marked paid and not belonging to the payer. Each share uses
     * amountCents, else amount × 100, else 0.
     */
    val dues = parts.filter { it["paid"] != true && it["uid"] != payeurUid }
        .map { nom(it) to ((it["amountCents"] as? Number)?.toInt() ?: ((it["amount"] as? Number)?.toDouble()?.times(100)?.toInt() ?: 0)) }
    return Depense(SplitRecord(id, getString("eventTitle") ?: "", date, payeur, total), payeur, dues)
}

/** Solde net de chacun, en centimes : positif = on lui doit, négatif = il doit. */
internal fun soldesNets(depenses: List<Depense>): Map<String, Int> {
    val net = mutableMapOf<String, Int>()
    depenses.forEach { d ->
        d.partsDues.filter { it.first != d.payeur }.forEach { (nom, c) ->
            net[nom] = (net[nom] ?: 0) - c
            // Each share moves c from debtor to payer. Example: A pays, B owes 1000 and C owes
            // 500, giving A +1500, B −1000, C −500. The totals always sum to zero.
            net[d.payeur] = (net[d.payeur] ?: 0) + c
        }
    }
    // Settled people are dropped, so an empty map means there is nothing to settle.
    return net.filterValues { it != 0 }
}

/** Règlements qui soldent tout : le plus gros débiteur paie le plus gros créancier, et ainsi de suite. */
internal fun reglements(net: Map<String, Int>): List<DebtSummary> {
    // Debts are made positive so both lists can sort largest first.
    val dus = net.filterValues { it < 0 }.mapValues { -it.value }.toList().sortedByDescending { it.second }.toMutableList()
    val aRecevoir = net.filterValues { it > 0 }.toList().sortedByDescending { it.second }.toMutableList()
    val out = mutableListOf<DebtSummary>()
    var i = 0; var j = 0
    // Because the nets sum to zero, both lists run out together.
    while (i < dus.size && j < aRecevoir.size) {
        // Each step transfers the smaller remaining amount and zeroes at least one side. So each
        // pair appears once, and there are at most debtors + creditors − 1 transfers. Example: {A
        // +1200, B −700, C −500} gives B → A 700, then C → A 500.
        val c = minOf(dus[i].second, aRecevoir[j].second)
        out += DebtSummary(dus[i].first, aRecevoir[j].first, c)
        dus[i] = dus[i].first to dus[i].second - c
        aRecevoir[j] = aRecevoir[j].first to aRecevoir[j].second - c
        if (dus[i].second == 0) i++
        if (aRecevoir[j].second == 0) j++
    }
    return out
}

@Composable
internal fun DebtRow(debt: DebtSummary, myName: String, isMe: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(12.dp))
            .background(if (isMe) TogezerCoral.copy(alpha = 0.08f) else SurfaceDark).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val toi = stringResource(R.string.friendbalance_toi)
        // Any name equal to myName is shown with the translated "you" string.
        val qui = { n: String -> if (n == myName) toi else n }
        Text("${qui(debt.from)} → ${qui(debt.to)}", color = OnBackground, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // Coral when the current user is the one paying, mint otherwise.
        Text(euros(debt.cents / 100.0), color = if (debt.from == myName) TogezerCoral else TogezerMint, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun RecordRow(record: SplitRecord) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(12.dp)).background(SurfaceDark).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(record.eventTitle.ifBlank { "—" }, color = OnBackground, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // Blank parts are dropped, so an undated record shows only the payer line.
            Text(listOf(record.eventDate, stringResource(R.string.friendbalance_paye_par, record.payerName)).filter { it.isNotBlank() }.joinToString(" · "), color = OnSurfaceMuted, fontSize = 11.sp)
        }
        Text(euros(record.totalCents / 100.0), color = OnBackground, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun EmptyBalanceState() = EmptyState("💸", stringResource(R.string.friendbalance_aucune_depense), stringResource(R.string.friendbalance_partages_ici))

/** Soldes entre potes : ce qui reste à régulariser, puis l'historique des dépenses partagées. */
@Composable
fun FriendBalanceScreen(onBack: () -> Unit) {
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    var depenses by remember { mutableStateOf<List<Depense>?>(null) }
    // Keyed on uid, so a change of account drops the old listener and queries again. Without a
    // user, the query uses an empty uid.
    DisposableEffect(uid) {
        val reg = FirebaseFirestore.getInstance().collection("splits").whereArrayContains("participantUIDs", uid ?: "")
            .addSnapshotListener { snap, _ -> depenses = snap?.documents.orEmpty().map { it.enDepense() } }
        onDispose { reg.remove() }
    }
    // The display name if set, else the uid, matching how enDepense names participants.
    val myName = FirebaseAuth.getInstance().currentUser?.displayName?.ifBlank { null } ?: uid ?: ""
    Scaffold(
        topBar = {
            TopAppBar(
                title = soldesTitle,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDark),
            )
        },
        containerColor = BackgroundDark,
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val d = depenses
            when {
                // Null means no snapshot has arrived yet.
                d == null -> item(content = loadingContent)
                d.isEmpty() -> item(content = emptyBalanceContent)
                else -> {
                    val dettes = reglements(soldesNets(d))
                    val records = d.map { it.record }.sortedWith(EventDateDescendingComparator())
                    item(content = aRegulariserLabel)
                    if (dettes.isEmpty()) item(content = toutAJourContent)
                    else items(dettes.size, key = DebtItemKeyLambda({ it.from + "→" + it.to }, dettes)) { i -> DebtRowItemContent(dettes, myName)(this, i) }
                    item(content = historiqueLabel)
                    items(records.size, key = RecordItemKeyLambda({ it.id }, records)) { i -> RecordRowItemContent(records)(this, i) }
                    item(content = bottomSpacer)
                }
            }
        }
    }
}
