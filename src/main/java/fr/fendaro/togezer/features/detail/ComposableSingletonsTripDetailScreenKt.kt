/*
 * Holds composable lambdas for the trip detail screen as values of one object, so each is built
 * once and the same instance is reused wherever it is passed. Fixed pieces such as icons, labels,
 * headers and spacers are stored as vals. Pieces that need a click handler are built by functions
 * that wrap the given callback. The RowScope and LazyItemScope receivers limit each lambda to use
 * inside a row or as a lazy list item.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.Error
import fr.fendaro.togezer.ui.theme.OnBackground
import fr.fendaro.togezer.ui.theme.TogezerPink
import fr.fendaro.togezer.ui.theme.TogezerYellow

// Stateless composable lambdas shared by the trip detail screen.
object `ComposableSingletons$TripDetailScreenKt` {

    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Fermer", tint = OnBackground)
    }

    /**
     * Larger badge than orgaLabel, with 10sp text and 8/4 dp padding against 9sp and 5/2 dp, and
     * its text comes from resources.
     */
    internal val organisateurLabel: @Composable () -> Unit = {
        Text(
            stringResource(R.string.tripdetail_organisateur),
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = TogezerYellow,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Each call returns a new lambda capturing onClick, so unlike the vals it is not shared; a
     * caller wanting one stable instance has to keep the result.
     */
    internal fun mesPotesIciContent(onClick: () -> Unit): @Composable LazyItemScope.() -> Unit = {
        QuickAction("\uD83D\uDCCD", "Mes potes ici", TogezerPink, onClick)
    }

    /**
     * Passes the colour as a list of two equal entries, where mesPotesIciContent passes a single
     * colour value.
     */
    internal fun retroContent(onClick: () -> Unit): @Composable LazyItemScope.() -> Unit = {
        QuickAction("\u2728", "R\u00e9tro", listOf(TogezerPink, TogezerPink), onClick)
    }

    /**
     * The three RowScope labels share a 12sp size and differ only in their string resource.
     */
    internal val sondageDateLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tripdetail_sondage_date), fontSize = 12.sp)
    }

    internal val retrospectiveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.gapsbatch_retrospective), fontSize = 12.sp)
    }

    internal val oracleIaDuVoyageLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tripdetail_oracle_ia_du_voyage), fontSize = 12.sp)
    }

    internal val cagnotteHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Cagnotte")
    }

    /**
     * The lazy list spacers grow from 4dp here to 8dp for infos and 24dp at the bottom.
     */
    internal val depensesSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    internal val infosSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * Both gradient stops are Error at 10% alpha, so the background is flat, while Error at full
     * alpha is passed as a separate argument.
     */
    internal fun supprimerLaVireeContent(onClick: () -> Unit): @Composable LazyItemScope.() -> Unit = {
        GradientButton(
            Icons.Default.Delete,
            stringResource(R.string.tripdetail_supprimer_la_viree),
            listOf(Error.copy(alpha = 0.1f), Error.copy(alpha = 0.1f)),
            Error,
            onClick,
        )
    }

    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal val orgaLabel: @Composable () -> Unit = {
        Text(
            "orga",
            Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            color = TogezerYellow,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
