package fr.fendaro.togezer.features.invite

/**
 * Same log tag as chargerBande, so both show under one filter.
 */
private const val TAG = "Selecteur"
