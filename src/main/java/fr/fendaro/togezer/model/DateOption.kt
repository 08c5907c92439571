package fr.fendaro.togezer.model

import com.google.firebase.Timestamp
import java.util.UUID

/**
 * Option de date pour un sondage de dates.
 */
data class DateOption(
    val id: String = UUID.randomUUID().toString(),
    val date: Timestamp,
    val votes: List<DateVote> = listOf(),
)
