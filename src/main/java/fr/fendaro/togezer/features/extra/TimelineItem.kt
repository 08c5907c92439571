/*
 * Timeline entry: an emoji, title and subtitle tied to a date.
 */
package fr.fendaro.togezer.features.extra

import java.util.Date

data class TimelineItem(val id: String, val emoji: String, val title: String,
    val subtitle: String, val date: Date)
