package fr.fendaro.togezer.features.coloc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.fendaro.togezer.R
import fr.fendaro.togezer.ui.theme.OnSurfaceMuted

// ─────────────────────────────────────────────────────────────────────────────
// ColocationDetailScreen  (Accueil détail)
// ─────────────────────────────────────────────────────────────────────────────

internal val closeIconLambda: @Composable () -> Unit =
        { Icon(Icons.Default.Close, stringResource(R.string.close), tint = OnSurfaceMuted) }

/**
 * Kept as a top-level value so every composition reuses one lambda instance. The LazyItemScope
 * receiver means it can only be passed as item content of a lazy list. Section headers all share
 * this style: muted colour at 40% alpha, 10sp, Black weight.
 */
internal val recurringExpensesTitleLambda: @Composable LazyItemScope.() -> Unit = {
    val recurringExpensesTitle = stringResource(R.string.recurring_expenses)
    Text(
            recurringExpensesTitle,
            color = OnSurfaceMuted.copy(alpha = 0.4f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
    )
}

/**
 * Same header style as the other sections, but the text is a literal, so it does not change with
 * the locale.
 */
internal val transactionsTitleLambda: @Composable LazyItemScope.() -> Unit = {
    Text(
            "TRANSACTIONS",
            color = OnSurfaceMuted.copy(alpha = 0.4f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
    )
}

/**
 * Styled as a section header rather than as button text.
 */
internal val addExpenseLabelLambda: @Composable LazyItemScope.() -> Unit = {
    val addExpenseLabel = stringResource(R.string.add_expense_label)
    Text(
            addExpenseLabel,
            color = OnSurfaceMuted.copy(alpha = 0.4f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
    )
}

/**
 * The RowScope receiver fits a Button's content slot. The icon has no content description because
 * the text beside it already names the action for screen readers.
 */
internal val addExpenseButtonContentLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null, tint = Color.White)
    Spacer(Modifier.width(8.dp))
    Text(
            stringResource(R.string.add_expense),
            color = Color.White,
            fontWeight = FontWeight.Bold
    )
}

/**
 * Bold label only. The colour comes from the enclosing button's content colour.
 */
internal val recurringExpensesButtonTextLambda: @Composable RowScope.() -> Unit = {
    val recurringButtonLabel = stringResource(R.string.colocationdetail_depenses_recurrentes)
    Text(recurringButtonLabel, fontWeight = FontWeight.Bold)
}

internal val removeColocataireButtonTextLambda: @Composable RowScope.() -> Unit = {
    val removeColocataireLabel = stringResource(R.string.colocationdetail_retirer_un_colocataire)
    Text(removeColocataireLabel, fontWeight = FontWeight.Bold)
}

/**
 * A fixed 16dp gap between list items.
 */
internal val verticalSpacerLambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
