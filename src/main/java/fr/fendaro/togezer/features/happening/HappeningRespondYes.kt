/*
 * Forwards a fixed "yes" response and a false flag for the happening's id to
 * HappeningStore.respond.
 */
package fr.fendaro.togezer.features.happening

internal suspend fun respondYes(happening: Happening) {
    HappeningStore.respond(happening.id, "yes", false)
}
