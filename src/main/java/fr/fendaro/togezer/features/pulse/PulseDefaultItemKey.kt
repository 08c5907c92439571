/*
 * Key function that ignores its item and always returns null.
 */
package fr.fendaro.togezer.features.pulse

private val PulseDefaultItemKey = { _: Any? -> null }
