/*
 * Delegates to mesEvenements for the given uid, creating a new EventsRepository on each call.
 */
package fr.fendaro.togezer.features.social

import fr.fendaro.togezer.data.events.EventsRepository

internal suspend fun activityListDocs(uid: String) =
    EventsRepository().mesEvenements(uid)
