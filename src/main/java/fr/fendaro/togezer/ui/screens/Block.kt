/*
 * Groups four float values into one immutable data class with value-based equality.
 */
package fr.fendaro.togezer.ui.screens

internal data class Block(val rx: Float, val ry: Float, val w: Float, val h: Float)
