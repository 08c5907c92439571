/*
 * A gift card for display: status is free text, and createdAt, a Firebase Timestamp, may be null.
 */
package fr.fendaro.togezer.features.extra

import com.google.firebase.Timestamp

data class GiftCardUI(
    val id: String,
    val brand: String,
    val brandEmoji: String,
    val amount: Double,
    val code: String,
    val status: String,
    val createdAt: Timestamp? = null
)
