package fr.fendaro.togezer.features.messaging

/**
 * Un contact avec ses téléphones et e-mails.
 */
data class ContactSummary(
    val id: String,
    val fullName: String,
    val phones: List<String> = emptyList(),
    val emails: List<String> = emptyList()
) {
    /**
     * Null when the list is empty; the first entry counts as primary, so list order matters.
     */
    val primaryPhone: String? get() = phones.firstOrNull()
    val primaryEmail: String? get() = emails.firstOrNull()
}
