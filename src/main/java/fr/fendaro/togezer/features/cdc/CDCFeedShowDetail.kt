/*
 * When invoked, stores one CoupDeCoeur in showDetail, replacing any value held there before.
 */
package fr.fendaro.togezer.features.cdc

import androidx.compose.runtime.MutableState

internal class CDCFeedShowDetail(private val cdc: CoupDeCoeur, private val showDetail: MutableState<CoupDeCoeur?>) : () -> Unit {
    override fun invoke() {
        showDetail.value = cdc
    }
}
