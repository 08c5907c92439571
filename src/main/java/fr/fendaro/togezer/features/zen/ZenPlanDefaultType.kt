/*
 * Supplies a function that ignores its argument and always returns null.
 */
package fr.fendaro.togezer.features.zen

private val ZenPlanDefaultType: (Any?) -> Any? = { null }
