/*
 * No-op callback: invoking it does nothing and keeps no state.
 */
package fr.fendaro.togezer.features.potes

internal object EmptyFilActusAction : () -> Unit {
    override fun invoke() {
    }
}
